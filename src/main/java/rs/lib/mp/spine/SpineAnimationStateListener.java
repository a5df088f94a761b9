package rs.lib.mp.spine;

/**
 * Receives the animation-state events of a spine skeleton.
 */
public interface SpineAnimationStateListener {
    /**
     * trackIndex is the track the entry plays on; animationName names its animation.
     */
    void onStart(int trackIndex, String animationName);

    /** Called each time the animation reaches its end (every cycle when looping). */
    void onComplete(int trackIndex, String animationName);

    /** Called when the entry leaves its track (replaced, cleared or finished). */
    void onEnd(int trackIndex, String animationName);
}
