package scale;

/** The art scale: ui images are drawn for this scale and multiplied by the density scale. */
public final class ScaleProvider {
    /**
     * Starts at 1 until setScale() is called.
     */
    private static float scale = 1f;

    private ScaleProvider() {
    }

    public static float getScale() {
        return scale;
    }

    public static void setScale(float value) {
        scale = value;
    }
}
