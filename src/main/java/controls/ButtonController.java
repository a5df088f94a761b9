package controls;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** Drives a screen button (the location search button); activate() presses it for the user. */
public class ButtonController {
    public final Signal<Event> onActivate = new Signal<>();
    private int activationCount;

    public void activate() {
        // Counted before dispatch, so listeners see the new count.
        activationCount++;
        onActivate.dispatch(new Event("activate"));
    }

    public int getActivationCount() {
        return activationCount;
    }
}
