package time;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Ticks every delay milliseconds on the main looper. onTick (also reachable as {@link #event})
 * fires on every tick; after repeatCount ticks the timer stops and fires onFinished.
 * A repeatCount of 0 ticks until stopped.
 */
public class CountdownTimer {
    /**
     * Both signals are dispatched on the main looper.
     */
    public final Signal<Event> onTick = new Signal<>();
    /** The same signal as onTick. */
    public final Signal<Event> event = onTick;
    public final Signal<Event> onFinished = new Signal<>();

    private long delay;
    private final int repeatCount;
    private int currentCount;
    private boolean running;
    private Handler handler;
    /**
     * One runnable instance, so removeCallbacks in stop() can find the pending post.
     */
    private final Runnable tickRunnable = this::tick;

    public CountdownTimer(long delay) {
        this(delay, 0);
    }

    public CountdownTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public long getDelay() {
        return delay;
    }

    /** Takes effect from the next (re)start. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // Only schedules the next tick. The count carries on from where it was unless reset() ran.
        schedule();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // No handler exists before the first start, so nothing has been posted yet.
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }

    /** Stops and clears the tick count; start() then counts from the beginning. */
    public void reset() {
        stop();
        currentCount = 0;
    }

    private void schedule() {
        // Always posts to the main looper, creating the handler on first use.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        // A negative delay is treated as 0, so the tick runs as soon as the looper gets to it.
        handler.postDelayed(tickRunnable, Math.max(0L, delay));
    }

    private void tick() {
        // Guards a post that was already running when stop() was called.
        if (!running) {
            return;
        }
        currentCount++;
        // With repeatCount 3, the third tick is the last one. After it finishes, starting again
        // without reset() ends on the very next tick, because the count already meets repeatCount.
        boolean last = repeatCount > 0 && currentCount >= repeatCount;
        if (last) {
            running = false;
        } else {
            // The next tick is queued before dispatch, so an onTick listener calling stop()
            // removes it.
            schedule();
        }
        onTick.dispatch(new Event("tick"));
        if (last) {
            // running is already false here, so an onFinished listener may call start() again.
            onFinished.dispatch(new Event("finish"));
        }
    }

    @Override
    public String toString() {
        return "CountdownTimer(delay=" + delay + ", count=" + currentCount + "/" + repeatCount
                + ", running=" + running + ")";
    }
}
