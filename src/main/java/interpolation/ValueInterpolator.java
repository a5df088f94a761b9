package interpolation;

/** Maps animation progress (0..1) to interpolated progress. */
public interface ValueInterpolator {
    /**
     * Called with progress from 0 to 1, and the result is used as progress.
     */
    float getInterpolation(float progress);
}
