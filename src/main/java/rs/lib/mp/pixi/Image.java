package rs.lib.mp.pixi;

/** A rectangle of a texture (an atlas region); its size is the region's. */
public class Image extends DisplayObject {
    private final Texture texture;
    private final Rectangle region;

    public Image(Texture texture, Rectangle region) {
        this.texture = texture;
        this.region = region;
    }

    public Texture getTexture() {
        return texture;
    }

    @Override
    protected float getContentWidth() {
        // The content size is the region's, so an explicit setSize overrides it.
        return region.width;
    }

    @Override
    protected float getContentHeight() {
        return region.height;
    }
}
