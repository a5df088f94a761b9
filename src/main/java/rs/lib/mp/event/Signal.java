package rs.lib.mp.event;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of listeners. Dispatch walks a snapshot, so listeners may add or remove
 * listeners (themselves included) while it runs. Listeners added "once" are removed
 * before they are called.
 */
public class Signal<T> {
    private final List<EventListener<? super T>> listeners = new ArrayList<>();
    private final List<EventListener<? super T>> onceListeners = new ArrayList<>();

    public void add(EventListener<? super T> listener) {
        add(listener, false);
    }

    public void add(EventListener<? super T> listener, boolean once) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (once) {
            onceListeners.add(listener);
        }
    }

    public void addOnce(EventListener<? super T> listener) {
        add(listener, true);
    }

    public void addListener(EventListener<? super T> listener) {
        add(listener, false);
    }

    public void subscribe(EventListener<? super T> listener) {
        add(listener, false);
    }

    public void remove(EventListener<? super T> listener) {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    public void removeListener(EventListener<? super T> listener) {
        remove(listener);
    }

    public void unsubscribe(EventListener<? super T> listener) {
        remove(listener);
    }

    public void removeAll() {
        listeners.clear();
        onceListeners.clear();
    }

    public boolean has(EventListener<? super T> listener) {
        return listeners.contains(listener);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    public int size() {
        return listeners.size();
    }

    public void dispatch() {
        dispatch(null);
    }

    public void dispatch(T value) {
        if (listeners.isEmpty()) {
            return;
        }
        List<EventListener<? super T>> snapshot = new ArrayList<>(listeners);
        for (EventListener<? super T> listener : snapshot) {
            // A listener removed by an earlier one in this dispatch is skipped.
            if (!listeners.contains(listener)) {
                continue;
            }
            if (onceListeners.remove(listener)) {
                listeners.remove(listener);
            }
            listener.onEvent(value);
        }
    }
}
