package rs.lib.mp.pixi;

/** Scene-wide switches. */
public final class PixiConfig {
    /** Logs texture loading and upload details. */
    public static boolean debug = false;

    /**
     * Not instantiable; debug is a plain static field.
     */
    private PixiConfig() {
    }
}
