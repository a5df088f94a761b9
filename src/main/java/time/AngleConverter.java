package time;

/**
 * Converter of angles, e.g. from degrees to radians
 */
public final class AngleConverter {

    public static final AngleConverter INSTANCE = new AngleConverter();

    private AngleConverter()
    {

    }

    /**
     * Converts angle in degrees to angle in radians.
     */
    public final double toRadians(double angle)
    {
        // Example: 90 degrees gives 90 * PI / 180, about 1.5708 radians.
        return angle * Math.PI / 180;
    }

}
