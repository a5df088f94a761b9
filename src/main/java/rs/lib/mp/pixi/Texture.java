package rs.lib.mp.pixi;

import android.graphics.Bitmap;

import gl.GlDriver;

/**
 * A GL texture. It gets a GL name on prepare() (storage of its size) or on uploadPixels() (the
 * pixels of its bitmap); getGlId() is -1 until then and again after dispose(). Bitmap textures
 * keep their bitmap until uploaded.
 */
public class Texture implements MpTexture {
    /**
     * Shared by every texture of every manager; it is raised under the class lock, so two threads
     * never get the same uid.
     */
    private static int nextUid = 1;

    private final TextureManager manager;
    private final int id;
    private final int uid;
    private String name = "";
    private int width;
    private int height;
    private int formatId;
    private int typeId;
    private int filter;
    /**
     * -1 means no GL name; bindOwn() makes one on first use and dispose() sets it back to -1.
     */
    private int glId = -1;
    private boolean fromBitmap;
    private boolean loaded;
    private boolean disposed;
    private boolean transparent;
    private boolean repeat;
    private Bitmap bitmap;
    private TextureTask.Factory loadTaskFactory;

    public Texture(String name, TextureManager manager, int width, int height, int formatId, int typeId, int filterId) {
        // The texture is registered with the manager before the name, size and format below are
        // stored.
        this(manager, manager.nextId());
        this.name = name;
        this.width = width;
        this.height = height;
        this.formatId = formatId;
        this.typeId = typeId;
        this.filter = filterId;
    }

    /**
     * Registers the texture with its manager; it stays counted there until dispose().
     */
    public Texture(TextureManager manager, int id) {
        this.manager = manager;
        this.id = id;
        synchronized (Texture.class) {
            uid = nextUid++;
        }
        manager.register(this);
    }

    public TextureManager getManager() {
        return manager;
    }

    public int getId() {
        return id;
    }

    /** Unique per texture instance; the key of the native load notice. */
    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int value) {
        filter = value;
    }

    public void setFromBitmap(boolean value) {
        fromBitmap = value;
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

    public int getGlId() {
        return glId;
    }

    @Override
    public int getTextureId() {
        return glId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Usable: not disposed. */
    public boolean isValid() {
        return !disposed;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Holds the bitmap until upload; the texture takes the bitmap's size. */
    public void setBitmap(Bitmap value) {
        bitmap = value;
        if (value != null) {
            width = value.getWidth();
            height = value.getHeight();
        }
    }

    /** The bitmap's ARGB pixels, row by row, or null without a bitmap. */
    public int[] getPixels() {
        Bitmap b = bitmap;
        // A recycled bitmap has no readable pixels, so it is treated like no bitmap.
        if (b == null || b.isRecycled()) return null;
        // One int per pixel with the stride equal to the width, so rows are packed: a 256x128
        // bitmap gives 32768 entries.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return pixels;
    }

    public void setLoadTaskFactory(TextureTask.Factory value) {
        loadTaskFactory = value;
    }

    /** A new load task from the factory, or null when the texture has none. */
    public TextureTask createLoadTask() {
        return loadTaskFactory == null ? null : loadTaskFactory.create();
    }

    /**
     * Saves the current 2D binding, then binds this texture, making its GL name first if needed.
     * Callers rebind previous[0] afterwards so the caller's binding is unchanged.
     */
    private int[] bindOwn() {
        int[] previous = new int[1];
        GlDriver.glGetIntegerv(GlDriver.TEXTURE_BINDING_2D, previous);
        if (glId == -1) {
            int[] names = new int[1];
            GlDriver.glGenTextures(1, names);
            glId = names[0];
        }
        GlDriver.glBindTexture(GlDriver.TEXTURE_2D, glId);
        return previous;
    }

    /** Makes the GL texture with storage of the current size when it has none yet. */
    public void prepare() {
        // Once a GL name exists this does nothing, so a second call keeps the storage and its
        // content.
        if (disposed || glId != -1) return;
        int[] previous = bindOwn();
        GlDriver.glTexImage2D(GlDriver.TEXTURE_2D, 0, width, height, null);
        GlDriver.glBindTexture(GlDriver.TEXTURE_2D, previous[0]);
    }

    /** Changes the size; an existing GL texture gets new storage (its content is lost). */
    public void resize(int width, int height) {
        // The same size is a no-op, so the storage and its content survive.
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        // Without a GL name only the stored size changes; prepare() or uploadPixels() uses it
        // later.
        if (glId == -1 || disposed) return;
        int[] previous = bindOwn();
        GlDriver.glTexImage2D(GlDriver.TEXTURE_2D, 0, width, height, null);
        GlDriver.glBindTexture(GlDriver.TEXTURE_2D, previous[0]);
    }

    /**
     * Puts the texture into GL. Here: storage of its size; subclasses upload their pixels.
     * @return true when the texture has a GL name afterwards
     */
    public boolean upload() {
        prepare();
        return glId != -1;
    }

    /** Uploads the pixels (width x height ARGB); false when GL refused them. */
    public boolean uploadPixels(int[] pixels) {
        if (disposed || pixels == null) return false;
        // Clears any pending error first, so the check at the end reflects only this upload.
        GlDriver.glGetError();
        int[] previous = bindOwn();
        // Uses the texture's stored width and height, not those of the bitmap.
        GlDriver.glTexImage2D(GlDriver.TEXTURE_2D, 0, width, height, pixels);
        GlDriver.glBindTexture(GlDriver.TEXTURE_2D, previous[0]);
        return GlDriver.glGetError() == GlDriver.NO_ERROR;
    }

    /** After upload: the texture counts as loaded and the bitmap is no longer held. */
    public void onUploaded() {
        loaded = true;
        bitmap = null;
    }

    public void dispose() {
        // A second dispose does nothing, so the manager unregisters the texture only once.
        if (disposed) return;
        disposed = true;
        if (glId != -1) {
            GlDriver.glDeleteTextures(1, new int[]{glId});
            glId = -1;
        }
        loaded = false;
        bitmap = null;
        // Unregisters last, when glId is already -1 and loaded is false.
        manager.unregister(this);
    }

    @Override
    public String toString() {
        return "Texture(name=" + name + ", uid=" + uid + ", glId=" + glId + ", " + width + "x" + height + ")";
    }
}
