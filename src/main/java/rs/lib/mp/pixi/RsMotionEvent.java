/*
 * Carries a pointer action and its stage position. Stage.dispatchMotion passes the same instance
 * up the parent chain, rewriting the local coordinates for each receiver and checking the consumed
 * flag between receivers.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A pointer event in stage (global) coordinates; localX/localY are set for the receiving object. */
public class RsMotionEvent extends Event {
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int MOVE = 2;
    public static final int CANCEL = 3;

    private final int action;
    private final float x;
    private final float y;
    /**
     * These are overwritten for each receiving object, so read them inside the listener, not after
     * dispatch.
     */
    public float localX;
    public float localY;
    /**
     * Set by a listener to stop delivery to further interactive parents.
     */
    public boolean consumed;

    public RsMotionEvent(int action, float x, float y) {
        super("motion");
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

    public boolean isDown() {
        return action == DOWN;
    }

    public boolean isUp() {
        return action == UP;
    }

}
