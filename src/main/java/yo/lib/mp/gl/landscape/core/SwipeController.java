/*
 * Tracks one swipe at a time and counts the finished ones. Start and finish act only on a change
 * of state, so a repeated start or an unmatched finish dispatches nothing. The count grows before
 * the finish listeners are called.
 */
package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.event.Signal;

/** Horizontal swipes over the landscape (they move the time); start and finish are dispatched. */
public class SwipeController {
    public final Signal<Object> onSwipeStart = new Signal<>();
    public final Signal<Object> onSwipeFinish = new Signal<>();

    private boolean swiping;
    private int swipeCount;

    public boolean isSwiping() {
        return swiping;
    }

    public int getSwipeCount() {
        return swipeCount;
    }

    public void startSwipe() {
        if (swiping) return;
        swiping = true;
        onSwipeStart.dispatch(this);
    }

    public void finishSwipe() {
        if (!swiping) return;
        swiping = false;
        swipeCount++;
        onSwipeFinish.dispatch(this);
    }
}
