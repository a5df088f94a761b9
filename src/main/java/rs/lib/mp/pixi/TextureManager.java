package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

/** The renderer's live textures; a texture registers itself when made and leaves on dispose. */
public class TextureManager {
    private final MpPixiRenderer renderer;
    private final List<Texture> textures = new ArrayList<>();
    /**
     * Starts at 1 and only grows, so ids are not reused after a texture is disposed.
     */
    private int nextId = 1;

    public TextureManager(MpPixiRenderer renderer) {
        this.renderer = renderer;
    }

    public MpPixiRenderer getRenderer() {
        return renderer;
    }

    /** A fresh texture id. */
    public int nextId() {
        // Not synchronized; ids are handed out from one thread.
        return nextId++;
    }

    void register(Texture texture) {
        textures.add(texture);
    }

    void unregister(Texture texture) {
        textures.remove(texture);
    }

    public int getTextureCount() {
        return textures.size();
    }

    public void dispose() {
        // Iterates a copy because each dispose() calls unregister(), which removes from the list.
        for (Texture texture : new ArrayList<>(textures)) texture.dispose();
    }
}
