package spine;

/**
 * One animation playing on a track of a spine animation state.
 */
public interface SpineTrack {
    /**
     * Track time uses the same units as the animation duration that isComplete() compares with.
     */
    float getTrackTime();

    void setTrackTime(float time);

    void setAlpha(float alpha);

    void setMixDuration(float duration);

    /** True once the track time has reached the animation's duration. */
    boolean isComplete();

    void setTimeScale(float scale);
}
