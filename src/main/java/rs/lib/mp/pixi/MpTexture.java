package rs.lib.mp.pixi;

/** A texture as the renderers see it: its GL name, -1 while it has none. */
public interface MpTexture {
    /**
     * Not a GL name while -1, so it must not be bound then.
     */
    int getTextureId();
}
