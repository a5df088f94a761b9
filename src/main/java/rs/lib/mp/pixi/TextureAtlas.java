/*
 * Maps region names to rectangles of one shared texture and turns a named region into an Image on
 * that texture, named after the region.
 */
package rs.lib.mp.pixi;

import java.util.HashMap;
import java.util.Map;

/** Named regions of one texture; createImage makes an Image of a region. */
public class TextureAtlas {
    private final Texture texture;
    private final Map<String, Rectangle> regions = new HashMap<>();

    public TextureAtlas(Texture texture) {
        this.texture = texture;
    }

    public void addRegion(String name, Rectangle region) {
        // A name added twice keeps only the later rectangle.
        regions.put(name, region);
    }

    public boolean hasRegion(String name) {
        return regions.containsKey(name);
    }

    public Image createImage(String name) {
        Rectangle region = regions.get(name);
        // An unknown name throws instead of returning an image.
        if (region == null) throw new IllegalArgumentException("no atlas region named " + name);
        Image image = new Image(texture, region);
        image.setName(name);
        return image;
    }
}
