package time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * A frame clock on the main looper: while running it fires onTick about every
 * {@link #FRAME_MS} ms with {@link #getDelta()} set to the milliseconds since the previous tick.
 * It stops by itself when onTick has no listeners left.
 */
public class Ticker {
    /**
     * 16 ms, about 60 ticks a second. The real gap shows in getDelta().
     */
    public static final long FRAME_MS = 16L;

    private static Ticker shared;

    /** The app's frame ticker. */
    public static synchronized Ticker getShared() {
        if (shared == null) {
            shared = new Ticker();
        }
        return shared;
    }

    public final Signal<Event> onTick = new Signal<>();

    private long delta;
    private long time;
    private long lastTime;
    private boolean running;
    private Handler handler;
    private final Runnable tickRunnable = this::tick;

    /** Milliseconds since the previous tick. */
    public long getDelta() {
        return delta;
    }

    public long getDeltaMs() {
        return delta;
    }

    /** Uptime of the last tick, ms. */
    public long getTime() {
        return time;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        // A tick is always pending while running; a looper reset drops it, so check the queue.
        if (running && handler != null && handler.hasCallbacks(tickRunnable)) {
            return;
        }
        running = true;
        // The first delta is measured from start(), not from an earlier run.
        lastTime = SystemClock.uptimeMillis();
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(tickRunnable, FRAME_MS);
    }

    public void stop() {
        // Not guarded by running, so it also clears a stray pending tick.
        running = false;
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }

    private void tick() {
        if (!running) {
            return;
        }
        // A ticker nobody listens to stops itself rather than waking the looper every frame.
        if (!onTick.hasListeners()) {
            stop();
            return;
        }
        time = SystemClock.uptimeMillis();
        // Ticks at 1000 and 1017 ms uptime give a delta of 17.
        delta = time - lastTime;
        lastTime = time;
        // Posted before dispatch, so a listener that calls stop() cancels it.
        handler.postDelayed(tickRunnable, FRAME_MS);
        onTick.dispatch(new Event("tick"));
    }
}
