package windows;

import rs.lib.mp.thread.ThreadController;

/** A window that popups and other window-level controllers attach to. */
public interface WindowHost {
    /**
     * Window-level work is posted to this thread.
     */
    ThreadController getThreadController();

    /**
     * True once the window is gone.
     */
    boolean isDestroyed();
}
