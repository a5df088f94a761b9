// Stand-in for the native library's JNI entry points: the native side cannot be loaded here, so
// each notice is kept (per texture uid) instead of being passed to native code.
package rs.lib.android;

import java.util.HashMap;
import java.util.Map;

public final class RslibMpNative {
    /** uid -> {glId, width, height} of the last onTextureLoad notice. */
    private static final Map<Integer, int[]> loadedTextures = new HashMap<>();

    private RslibMpNative() {
    }

    public static synchronized void onTextureLoad(int uid, int glId, int width, int height) {
        loadedTextures.put(uid, new int[]{glId, width, height});
    }

    /** {glId, width, height} last reported for the uid, or null. */
    public static synchronized int[] getLoadedTexture(int uid) {
        int[] value = loadedTextures.get(uid);
        return value == null ? null : value.clone();
    }

    public static synchronized int getLoadedTextureCount() {
        return loadedTextures.size();
    }
}
