package rs.lib.mp.event;

public interface EventListener<T> {
    void onEvent(T value);
}
