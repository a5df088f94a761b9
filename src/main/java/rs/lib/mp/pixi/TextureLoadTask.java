/*
 * Carries the settings for one texture load and, once set, the texture itself; the id stays -1
 * until setId is called.
 */
package rs.lib.mp.pixi;

/** Loads one texture; id, filter, transparency and repeat are used when the task creates it. */
public class TextureLoadTask extends TextureTask {
    private Texture texture;
    private int id = -1;
    private int filter;
    private boolean transparent;
    private boolean repeat;

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture value) {
        texture = value;
    }

    /**
     * Unlike getTexture, this fails with an IllegalStateException naming the task when no texture
     * has been set.
     */
    public Texture requireTexture() {
        if (texture == null) throw new IllegalStateException("texture is null, task=" + getName());
        return texture;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        id = value;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int value) {
        filter = value;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean value) {
        transparent = value;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean value) {
        repeat = value;
    }
}
