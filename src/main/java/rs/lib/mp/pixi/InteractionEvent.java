package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A tap or press on a display object; x and y are in stage coordinates. */
public class InteractionEvent extends Event {
    private final DisplayObject object;
    private final float x;
    private final float y;

    public InteractionEvent(String type, DisplayObject object, float x, float y) {
        super(type);
        this.object = object;
        this.x = x;
        this.y = y;
        // The object is also the event target. x and y stay in stage coordinates.
        setTarget(object);
    }

    public DisplayObject getObject() {
        return object;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
