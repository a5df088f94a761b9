/*
 * Links the navigation BackStack to location selection in the host window. select and
 * onLocationSelect push location items, and popBackStack pops one. The pop listener then selects
 * the location of the new top, or rootLocationId once the stack is empty, applies it and refreshes
 * the host. A host reset clears the whole stack. dispose detaches both listeners and nulls the
 * fields, so the controller cannot be used afterwards.
 */
package app.main;

import app.view.main.AndroidHostWindow;

import check.Checks;

import core.Logger;

import yo.lib.mp.model.YoModel;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import core.ThreadManager;

import yo.lib.mp.model.location.LocationManager;

public class BackStackController {
    private BackStack backStack = new BackStack();

    private AndroidHostWindow host;
    /**
     * Location selected when a pop leaves the stack empty; starts as "#home" and is replaced by
     * changeRootLocation.
     */
    private String rootLocationId = "#home";

    private final EventListener clearListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            backStack.clear();
        }
    };

    private EventListener popListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            BackStack.PopEvent event = (BackStack.PopEvent) e;
            // Only location items or an emptied stack switch location; a pop that exposes another
            // item type does nothing, e.g. [L(a), L(b)] pops to L(a) and selects "a", the next pop
            // selects the root.
            if (event.item instanceof BackStack.LocationItem ||
                    event.item == null) {

                String locationId = rootLocationId;
                if (event.item != null) {
                    String itemLocationId = ((BackStack.LocationItem) event.item).locationId;
                    if (itemLocationId != null) {
                        locationId = itemLocationId;
                    }
                }

                Logger.debug("YoBackStackController", "onBackStackPop: switching location to " + locationId);
                LocationManager lm = YoModel.getInstance().getLocationModel().getLocationManager();
                // The selection is applied before the host refresh so the refresh sees the new
                // location.
                lm.selectLocation(locationId, true);
                lm.apply();
                host.refresh(true);
            }
        }
    };

    public BackStackController(AndroidHostWindow host) {
        this.host = host;
        backStack.popEvent.add(popListener);
        this.host.onReset.add(clearListener);
    }

    /**
     * When the top item is a location equal to the new root, the oldest item is removed, e.g.
     * [L(a), L(b)] with root "b" becomes [L(b)].
     */
    public void changeRootLocation(String locationId) {
        Logger.debug("YoBackStackController", "changeRootLocation: " + locationId);
        ThreadManager.check();
        Checks.notNull(locationId, "location id can not be null");

        rootLocationId = locationId;
        if (backStack.isEmpty()) {
            return;
        }

        BackStack.BackStackItem item = backStack.peek();
        if (item instanceof BackStack.LocationItem) {
            BackStack.LocationItem locationItem = (BackStack.LocationItem) item;
            if (locationItem.locationId.equals(locationId)) {
                backStack.removeBottomItem();
            }
        }
    }

    public void dispose() {
        backStack.popEvent.remove(popListener);
        if (host != null) {
            host.onReset.remove(clearListener);
        }
        host = null;
        // After this every method that touches backStack throws NullPointerException, so dispose
        // must be the last call.
        backStack = null;
    }

    /**
     * Home is rejected because the root location covers it. With checkPrev true, a selection made
     * while the stack is empty is not recorded, and a location equal to the current top is
     * skipped.
     */
    public void onLocationSelect(String locationId, boolean checkPrev) {
        Logger.debug("YoBackStackController", "onLocationSelect: " + locationId);
        ThreadManager.check();
        Checks.notNull(locationId, "locationId can't be null");
        Checks.isTrue(!"#home".equals(locationId), "Home not allowed here");

        BackStack.BackStackItem current = backStack.peek();

        // Skip adding a location item when the back stack is empty
        if (checkPrev && current == null) {
            Logger.debug("YoBackStackController", "onLocationSelect: skipping");
            return;
        }

        BackStack.BackStackItem item = new BackStack.LocationItem(locationId);
        // current may be null; equals returns false then, so the item is pushed.
        if (item.equals(current)) {
            Logger.debug("YoBackStackController", "onLocationSelect: skipping");
            return;
        }

        backStack.push(item);
    }

    /** Makes the location the selected one and remembers it for back navigation. */
    public void select(String locationId) {
        // Home is not pushed, since onLocationSelect rejects it; checkPrev is false so even an
        // empty stack records the first location before it is selected.
        if (!"#home".equals(locationId)) onLocationSelect(locationId, false);
        LocationManager lm = YoModel.getInstance().getLocationModel().getLocationManager();
        lm.selectLocation(locationId, true);
        lm.apply();
    }

    /**
     * Returns true when an item was removed; the location switch is done by the pop listener.
     */
    public boolean popBackStack() {
        ThreadManager.check();
        return backStack.pop();
    }
}
