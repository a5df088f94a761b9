package gl;

import java.util.HashMap;
import java.util.Map;

/** The renderer's shaders, one per file path. */
public class ShaderManager {
    private final Map<String, Shader> shaders = new HashMap<>();

    /** The shader for the path, made on first request. */
    public Shader getOrCreate(String path) {
        // The same path always returns the same Shader, so its program is made only once.
        Shader shader = shaders.get(path);
        if (shader == null) {
            shader = new Shader(path);
            shaders.put(path, shader);
        }
        return shader;
    }

    public void dispose() {
        // Deletes every program, then empties the map, so later requests make fresh shaders.
        for (Shader shader : shaders.values()) shader.dispose();
        shaders.clear();
    }
}
