package gl;

import java.util.HashMap;
import java.util.Map;

/** A GL program made from one shader file; keeps the uniforms set on it. */
public class Shader {
    private final String path;
    private int programId;
    private final Map<String, float[]> uniforms = new HashMap<>();

    public Shader(String path) {
        this.path = path;
        // The program is created in the constructor, so making a Shader is itself a GL call.
        programId = GlDriver.glCreateProgram();
    }

    public int getProgramId() {
        return programId;
    }

    public void bind() {
        GlDriver.glUseProgram(programId);
    }

    /** Sets a matrix uniform from count 4x4 matrices. */
    public void setUniformMatrix(String name, float[] matrix, int count) {
        // Keeps 16 floats per matrix: count 2 keeps 32. A shorter input leaves the rest zero, and
        // a longer one is cut.
        float[] copy = new float[16 * count];
        System.arraycopy(matrix, 0, copy, 0, Math.min(copy.length, matrix.length));
        uniforms.put(name, copy);
    }

    public float[] getUniform(String name) {
        float[] value = uniforms.get(name);
        // Returns a copy, so callers cannot change the stored value.
        return value == null ? null : value.clone();
    }

    public void dispose() {
        // A zero id means already deleted, so a second dispose does nothing.
        if (programId == 0) return;
        GlDriver.glDeleteProgram(programId);
        programId = 0;
    }
}
