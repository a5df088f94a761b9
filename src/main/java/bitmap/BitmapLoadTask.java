/*
 * Loads one bitmap as a Task. doRun decodes it from the file system, or from assets when an
 * AssetManager was given, and may flatten it onto an opaque color. It then publishes it under the
 * task's lock. getBitmap, releaseBitmap and the publishing block share that lock, so the bitmap
 * field and its BitmapManager entry change together.
 */
package bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.mp.file.FileUtils;
import rs.lib.mp.task.Task;

/**
 * Decodes a bitmap from a file path or an asset on a worker thread. With a background color
 * other than 0 the image is composed over that opaque color. The bitmap is registered with
 * BitmapManager until releaseBitmap().
 */
public class BitmapLoadTask extends Task {
    private final AssetManager assets;
    private final String path;
    private final String rendererName;
    private int backgroundColor;
    private Bitmap bitmap;

    public BitmapLoadTask(String path, String rendererName) {
        this(null, path, rendererName);
    }

    public BitmapLoadTask(AssetManager assets, String path, String rendererName) {
        this.assets = assets;
        this.path = path;
        this.rendererName = rendererName;
        // For an asset "img/a.png" the name reads "BitmapLoadTask asset:img/a.png"; for a file it
        // reads "BitmapLoadTask img/a.png".
        setName("BitmapLoadTask " + (assets != null ? "asset:" : "") + path);
    }

    public String getPath() {
        return path;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** RGB to compose the image over; 0 keeps transparency. */
    public void setBackgroundColor(int value) {
        backgroundColor = value;
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void releaseBitmap() {
        // A second call, or one before loading, does nothing.
        if (bitmap == null) return;
        BitmapManager.remove(bitmap);
        bitmap.recycle();
        bitmap = null;
    }

    @Override
    protected void doRun() {
        Bitmap decoded;
        try {
            decoded = decode();
        } catch (IOException e) {
            // A read failure is rethrown unchecked with the path in its message, so the task fails
            // as it does on undecodable data.
            throw new RuntimeException("cannot read " + path + ": " + e.getMessage(), e);
        }
        if (decoded == null) throw new RuntimeException("cannot decode " + path);
        Bitmap result = decoded;
        if (backgroundColor != 0) {
            result = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_8888);
            // The OR sets the alpha byte, so 0x336699 fills with opaque 0xff336699; the image's
            // own alpha then blends over it.
            result.eraseColor(0xff000000 | backgroundColor);
            new Canvas(result).drawBitmap(decoded, 0f, 0f, null);
            // The decoded bitmap is no longer needed once it has been drawn into the copy.
            decoded.recycle();
        }
        synchronized (this) {
            // Checked under the same lock as releaseBitmap, so a cancelled task recycles its
            // bitmap here instead of publishing and registering it.
            if (isCancelled()) {
                result.recycle();
                return;
            }
            bitmap = result;
            BitmapManager.add(result, path + ", renderer=" + rendererName);
        }
    }

    private Bitmap decode() throws IOException {
        // Without an AssetManager the path is resolved through FileUtils.file and read by
        // BitmapFactory.decodeFile.
        if (assets == null) return BitmapFactory.decodeFile(FileUtils.file(path).getPath());
        try (InputStream in = assets.open(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Override
    protected void doCancel() {
        // Frees a bitmap already published; one still being decoded is dropped by the cancel check
        // in doRun.
        releaseBitmap();
    }
}
