package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A touch on the scene view, in view pixels; action is one of the RsMotionEvent constants. */
public class TouchEvent extends Event {
    private final int action;
    private final float x;
    private final float y;

    public TouchEvent(int action, float x, float y) {
        super("touch");
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
