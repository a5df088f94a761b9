package windows;

/** Base for controllers owned by a host window; released with the window. */
public class WindowController {
    protected WindowHost host;

    public WindowController(WindowHost host) {
        this.host = host;
    }

    public WindowHost getHost() {
        return host;
    }

    /**
     * Disposed only means the host reference is null, so a controller built with a null host also
     * counts as disposed.
     */
    public boolean isDisposed() {
        return host == null;
    }

    public void dispose() {
        host = null;
    }
}
