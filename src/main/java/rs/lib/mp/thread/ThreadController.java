package rs.lib.mp.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on one thread. The app has one looper: every controller (main, "GL", UI) posts to
 * Android's main Looper, so runs are ordered and deterministic.
 */
public class ThreadController {
    /**
     * Made lazily under the class lock; one instance per process.
     */
    private static ThreadController main;
    private static ThreadController gl;

    /** The main (UI) thread controller. */
    public static synchronized ThreadController getMain() {
        if (main == null) {
            main = new ThreadController("main", false);
        }
        return main;
    }

    /** The GL thread controller; the GL thread is the main looper here too. */
    public static synchronized ThreadController getGl() {
        if (gl == null) {
            gl = new ThreadController("GL", true);
        }
        return gl;
    }

    private final String name;
    /**
     * Changes only isGlThread(); every controller posts to the same main looper.
     */
    private final boolean glThread;
    /**
     * Volatile, so dispose() on one thread stops post() on another.
     */
    private volatile boolean disposed;
    private Handler handler;

    public ThreadController() {
        this("main", false);
    }

    public ThreadController(String name, boolean glThread) {
        this.name = name;
        this.glThread = glThread;
    }

    public String getName() {
        return name;
    }

    private synchronized Handler handler() {
        Looper looper = Looper.getMainLooper();
        // Made lazily, and made again if the main looper differs from the handler's.
        if (handler == null || handler.getLooper() != looper) {
            handler = new Handler(looper);
        }
        return handler;
    }

    /** Runs the runnable later on this controller's thread; dropped once disposed. */
    public void post(Runnable runnable) {
        post(runnable, 0L);
    }

    public void post(Runnable runnable, long delayMs) {
        if (disposed) {
            return;
        }
        // Checked again at run time, so work posted before dispose() is dropped as well.
        handler().postDelayed(() -> {
            if (!disposed) {
                runnable.run();
            }
        }, Math.max(0L, delayMs));
    }

    /** Same as post. */
    public void enqueue(Runnable runnable) {
        post(runnable);
    }

    /** Runs at once when called on this thread, otherwise posts. */
    public void execute(Runnable runnable) {
        if (disposed) {
            return;
        }
        // Running inline means this runnable may run before work that was posted earlier.
        if (isCurrent()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public boolean isCurrent() {
        // Every controller compares with the main looper, "GL" included.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Throws when called off this controller's thread. */
    public void checkThread() {
        if (!isCurrent()) {
            throw new IllegalStateException("Wrong thread: " + Thread.currentThread().getName()
                    + ", expected " + name);
        }
    }

    /**
     * Same as checkThread().
     */
    public void assertCurrent() {
        checkThread();
    }

    /** True when this is the GL thread's controller and the caller is on that thread. */
    public boolean isGlThread() {
        return glThread && isCurrent();
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
        Handler h = handler;
        if (h != null) {
            // The null token removes every pending callback and message of this handler.
            h.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public String toString() {
        return "ThreadController(" + name + ")";
    }
}
