// Stand-in for the GL driver: there is no GPU or GL context here, so this class keeps the state a
// GLES 2.0 driver would keep (generated names, framebuffer and texture bindings, attachments,
// viewport, texture sizes, the error flag) and answers queries from that state.
// Nothing is drawn.
package gl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GlDriver {
    public static final int NO_ERROR = 0;
    public static final int INVALID_ENUM = 0x0500;
    public static final int INVALID_VALUE = 0x0501;
    public static final int INVALID_OPERATION = 0x0502;

    public static final int TEXTURE_2D = 0x0DE1;
    public static final int VIEWPORT = 0x0BA2;
    public static final int MAX_TEXTURE_SIZE = 0x0D33;
    public static final int COLOR_BUFFER_BIT = 0x4000;
    public static final int FRAMEBUFFER = 0x8D40;
    public static final int FRAMEBUFFER_BINDING = 0x8CA6;
    public static final int TEXTURE_BINDING_2D = 0x8069;
    public static final int COLOR_ATTACHMENT0 = 0x8CE0;
    public static final int FRAMEBUFFER_COMPLETE = 0x8CD5;
    public static final int FRAMEBUFFER_INCOMPLETE_ATTACHMENT = 0x8CD6;
    public static final int FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT = 0x8CD7;
    public static final int FRAMEBUFFER_INCOMPLETE_DIMENSIONS = 0x8CD9;
    public static final int FRAMEBUFFER_UNSUPPORTED = 0x8CDD;

    /** Largest texture side this driver accepts. */
    public static final int MAX_TEXTURE_SIDE = 4096;

    /**
     * Framebuffers, textures and programs all take names from this one counter, so no two objects
     * ever share a name. GL keeps a separate name space for each object type, where the same
     * number can name a framebuffer and a texture at once.
     */
    private static int nextName = 1;
    private static final Set<Integer> framebufferNames = new HashSet<>();
    /** Names bound at least once: only those are framebuffer objects (glIsFramebuffer). */
    private static final Set<Integer> framebuffers = new HashSet<>();
    private static final Map<Integer, Map<Integer, Integer>> attachments = new HashMap<>();
    private static final Set<Integer> textureNames = new HashSet<>();
    /** Texture name -> {width, height}, set by glTexImage2D. */
    private static final Map<Integer, int[]> textureSizes = new HashMap<>();
    private static final Set<Integer> programs = new HashSet<>();
    private static int boundFramebuffer;
    private static int boundTexture;
    private static final int[] viewport = new int[4];
    private static int error = NO_ERROR;
    private static int clearCount;

    private GlDriver() {
    }

    /** Forgets all state, as a new context would. */
    public static synchronized void reset() {
        nextName = 1;
        framebufferNames.clear();
        framebuffers.clear();
        attachments.clear();
        textureNames.clear();
        textureSizes.clear();
        programs.clear();
        boundFramebuffer = 0;
        boundTexture = 0;
        for (int i = 0; i < 4; i++) viewport[i] = 0;
        error = NO_ERROR;
        clearCount = 0;
    }

    private static void setError(int code) {
        // Only the first error is kept until glGetError reads it, as in GL.
        if (error == NO_ERROR) error = code;
    }

    public static synchronized int glGetError() {
        int e = error;
        error = NO_ERROR;
        return e;
    }

    public static synchronized void glGetIntegerv(int pname, int[] out) {
        switch (pname) {
            case FRAMEBUFFER_BINDING: out[0] = boundFramebuffer; break;
            case TEXTURE_BINDING_2D: out[0] = boundTexture; break;
            case VIEWPORT: System.arraycopy(viewport, 0, out, 0, 4); break;
            // This stub always reports a fixed 4096, whereas a real GL driver reports its own
            // limit, which differs from device to device.
            case MAX_TEXTURE_SIZE: out[0] = MAX_TEXTURE_SIDE; break;
            default: setError(INVALID_ENUM);
        }
    }

    public static synchronized void glViewport(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            setError(INVALID_VALUE);
            return;
        }
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public static synchronized void glClear(int mask) {
        if ((mask & ~(COLOR_BUFFER_BIT | 0x0100 | 0x0400)) != 0) {
            setError(INVALID_VALUE);
            return;
        }
        clearCount++;
    }

    // Framebuffers

    public static synchronized void glGenFramebuffers(int n, int[] out) {
        for (int i = 0; i < n; i++) {
            out[i] = nextName++;
            framebufferNames.add(out[i]);
        }
    }

    public static synchronized void glBindFramebuffer(int target, int framebuffer) {
        if (target != FRAMEBUFFER) {
            setError(INVALID_ENUM);
            return;
        }
        if (framebuffer != 0 && !framebufferNames.contains(framebuffer)) {
            setError(INVALID_OPERATION);
            return;
        }
        if (framebuffer != 0) framebuffers.add(framebuffer);
        boundFramebuffer = framebuffer;
    }

    public static synchronized boolean glIsFramebuffer(int framebuffer) {
        return framebuffers.contains(framebuffer);
    }

    public static synchronized void glDeleteFramebuffers(int n, int[] names) {
        for (int i = 0; i < n; i++) {
            int name = names[i];
            if (name == 0) continue;
            framebufferNames.remove(name);
            framebuffers.remove(name);
            attachments.remove(name);
            if (boundFramebuffer == name) boundFramebuffer = 0;
        }
    }

    public static synchronized void glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
        if (target != FRAMEBUFFER || texTarget != TEXTURE_2D) {
            setError(INVALID_ENUM);
            return;
        }
        // A level other than 0 gives INVALID_OPERATION here, while GLES 2.0 gives INVALID_VALUE.
        // The attachment point is also never checked, so any value is stored, whereas GLES 2.0
        // gives INVALID_ENUM for an attachment point it does not accept.
        if (boundFramebuffer == 0 || (texture != 0 && !textureNames.contains(texture)) || level != 0) {
            setError(INVALID_OPERATION);
            return;
        }
        Map<Integer, Integer> map = attachments.get(boundFramebuffer);
        if (map == null) {
            map = new HashMap<>();
            attachments.put(boundFramebuffer, map);
        }
        if (texture == 0) map.remove(attachment);
        else map.put(attachment, texture);
    }

    /** The texture attached at the attachment point of a framebuffer, 0 when none. */
    public static synchronized int getAttachment(int framebuffer, int attachment) {
        Map<Integer, Integer> map = attachments.get(framebuffer);
        Integer texture = map == null ? null : map.get(attachment);
        return texture == null ? 0 : texture;
    }

    public static synchronized int glCheckFramebufferStatus(int target) {
        if (target != FRAMEBUFFER) {
            setError(INVALID_ENUM);
            return 0;
        }
        if (boundFramebuffer == 0) return FRAMEBUFFER_COMPLETE;
        Map<Integer, Integer> map = attachments.get(boundFramebuffer);
        if (map == null || map.isEmpty()) return FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
        int width = -1;
        int height = -1;
        for (Integer texture : map.values()) {
            int[] size = textureSizes.get(texture);
            if (!textureNames.contains(texture) || size == null || size[0] == 0 || size[1] == 0) {
                return FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
            }
            if (width == -1) {
                width = size[0];
                height = size[1];
            } else if (width != size[0] || height != size[1]) {
                return FRAMEBUFFER_INCOMPLETE_DIMENSIONS;
            }
        }
        return FRAMEBUFFER_COMPLETE;
    }

    // Textures

    public static synchronized void glGenTextures(int n, int[] out) {
        for (int i = 0; i < n; i++) {
            out[i] = nextName++;
            textureNames.add(out[i]);
        }
    }

    public static synchronized void glBindTexture(int target, int texture) {
        if (target != TEXTURE_2D) {
            setError(INVALID_ENUM);
            return;
        }
        if (texture != 0 && !textureNames.contains(texture)) {
            setError(INVALID_OPERATION);
            return;
        }
        boundTexture = texture;
    }

    /** Defines the bound texture's storage; pixels may be null (storage only). */
    public static synchronized void glTexImage2D(int target, int level, int width, int height, int[] pixels) {
        if (target != TEXTURE_2D) {
            setError(INVALID_ENUM);
            return;
        }
        if (width < 0 || height < 0 || width > MAX_TEXTURE_SIDE || height > MAX_TEXTURE_SIDE
                || (pixels != null && pixels.length < width * height)) {
            setError(INVALID_VALUE);
            return;
        }
        if (boundTexture == 0) {
            setError(INVALID_OPERATION);
            return;
        }
        // Storage is recorded only for level 0. Any other level, even a negative one, is accepted
        // without error and forgotten, whereas GL gives INVALID_VALUE for a negative level.
        if (level == 0) textureSizes.put(boundTexture, new int[]{width, height});
    }

    public static synchronized void glDeleteTextures(int n, int[] names) {
        for (int i = 0; i < n; i++) {
            int name = names[i];
            if (name == 0) continue;
            textureNames.remove(name);
            textureSizes.remove(name);
            if (boundTexture == name) boundTexture = 0;
            // GL detaches a deleted texture from the bound framebuffer only.
            Map<Integer, Integer> map = attachments.get(boundFramebuffer);
            if (map != null) map.values().removeIf(t -> t == name);
        }
    }

    /** {width, height} of a texture's storage, or null when it has none. */
    public static synchronized int[] getTextureSize(int texture) {
        int[] size = textureSizes.get(texture);
        return size == null ? null : size.clone();
    }

    // Programs

    public static synchronized int glCreateProgram() {
        int name = nextName++;
        programs.add(name);
        return name;
    }

    public static synchronized void glUseProgram(int program) {
        // An unknown program name gives INVALID_OPERATION here, where GL gives INVALID_VALUE.
        // Nothing is recorded as the current program.
        if (program != 0 && !programs.contains(program)) setError(INVALID_OPERATION);
    }

    public static synchronized void glDeleteProgram(int program) {
        programs.remove(program);
    }

    // Counters read by checks

    public static synchronized int getClearCount() {
        return clearCount;
    }

}
