package rs.lib.mp.pixi;

/** A touch on the scene view, in view pixels; action is one of the RsMotionEvent constants. */
public class TouchEvent extends RsMotionEvent {
    public TouchEvent(int action, float x, float y) {
        super(action, x, y);
        // The type "touch" sets this event apart from a plain RsMotionEvent.
        setType("touch");
    }
}
