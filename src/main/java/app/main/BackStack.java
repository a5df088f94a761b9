/*
 * Navigation history kept as a stack on a LinkedList whose last element is the top. push skips an
 * item equal to the current top, and pop removes the top and dispatches a PopEvent carrying the
 * new top, or null once the stack is empty. Items compare by their value string, and location
 * items also by location id. clear, push and pop call ThreadManager.check; peek, isEmpty and
 * removeBottomItem do not.
 */
package app.main;

import check.Checks;

import core.Logger;

import java.util.LinkedList;
import java.util.List;

import rs.lib.mp.event.Event;

import rs.lib.mp.event.Signal;

import core.ThreadManager;

public class BackStack {
    private List<BackStackItem> items = new LinkedList<BackStackItem>();
    /**
     * Dispatched after each pop that removed an item, never for a pop on an empty stack.
     */
    public Signal<PopEvent> popEvent = new Signal<PopEvent>();

    public static class BackStackItem {
        public String value;

        public BackStackItem(String value) {
            this.value = value;
        }

        /**
         * null is never equal; any other object is cast to BackStackItem and compared by value, so
         * value must be non-null.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }

            BackStackItem item = (BackStackItem) o;
            return value.equals(item.value);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static class LocationItem extends BackStackItem {
        public String locationId;

        public LocationItem(String locationId) {
            super("location");
            Checks.notNull(locationId, "locationId can't be null");

            this.locationId = locationId;
        }

        @Override
        public boolean equals(Object o) {
            // The base check runs first, so a location item never equals an item with a different
            // value string.
            if (!super.equals(o)) {
                return false;
            }

            if (!(o instanceof LocationItem)) {
                return false;
            }

            LocationItem item = (LocationItem) o;
            return locationId.equals(item.locationId);
        }

        @Override
        public String toString() {
            // E.g. location id "abc" renders as "location, location=abc".
            return super.toString() + String.format(", location=%s", locationId);
        }
    }

    public static class PopEvent extends Event {
        /**
         * The new top after a pop, null when the pop emptied the stack.
         */
        public BackStackItem item;

        public PopEvent(BackStackItem item) {
            super(Event.Companion.defaultType());
            this.item = item;
        }
    }

    public void clear() {
        ThreadManager.check();
        Logger.debug("YoBackStack", "clear");
        items.clear();
    }

    public BackStackItem peek() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * E.g. stack [A, B]: pop leaves [A] and dispatches A, the next pop dispatches null, and a
     * third returns false without an event.
     */
    public boolean pop() {
        ThreadManager.check();

        Logger.debugFormat("YoBackStack", "popItem: count=%d", items.size());

        if (items.isEmpty()) {
            return false;
        }

        items.remove(items.size() - 1);
        BackStackItem item = items.isEmpty() ? null : items.get(items.size() - 1);
        PopEvent event = new PopEvent(item);
        popEvent.dispatch(event);

        return true;
    }

    public void push(BackStackItem item) {
        ThreadManager.check();

        int count = items.size();

        Logger.debugFormat("YoBackStack", "putItem: %s", item);

        // Only an equal top is skipped: pushing A, A keeps one item, while A, B, A keeps three.
        if (!items.isEmpty() && items.get(items.size() - 1).equals(item)) {
            return;
        }

        items.add(item);

        Logger.debugFormat("YoBackStack", "putItem: items before %d, after %d", count, items.size());
    }

    /**
     * Removes the oldest item; on an empty stack LinkedList.remove(0) throws
     * IndexOutOfBoundsException, so callers check isEmpty first.
     */
    public void removeBottomItem() {
        Logger.debug("YoBackStack", "removeBottomItem");
        items.remove(0);
    }
}
