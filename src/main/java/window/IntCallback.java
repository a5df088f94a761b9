package window;

/** Receives one int value, e.g. the quality picked in a dialog. */
public interface IntCallback {
    /**
     * Takes a plain int, so a value is always present and never null.
     */
    void onValue(int value);
}
