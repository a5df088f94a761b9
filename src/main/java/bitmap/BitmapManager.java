package bitmap;

import android.graphics.Bitmap;

import java.util.IdentityHashMap;
import java.util.Map;

/** The bitmaps loaded and not yet released, with the name each was loaded under (leak check). */
public final class BitmapManager {
    /**
     * Keyed by identity, so each bitmap object counts once; adding it again keeps the last name.
     */
    private static final Map<Bitmap, String> items = new IdentityHashMap<>();

    private BitmapManager() {
    }

    public static synchronized void add(Bitmap bitmap, String name) {
        items.put(bitmap, name);
    }

    public static synchronized void remove(Bitmap bitmap) {
        items.remove(bitmap);
    }

    public static synchronized boolean hasItems() {
        // True while any loaded bitmap has not been released.
        return !items.isEmpty();
    }

    /** One line per bitmap: name and size. */
    public static synchronized String dump() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Bitmap, String> e : items.entrySet()) {
            Bitmap b = e.getKey();
            sb.append(e.getValue()).append(' ').append(b.getWidth()).append('x').append(b.getHeight()).append('\n');
        }
        return sb.toString();
    }
}
