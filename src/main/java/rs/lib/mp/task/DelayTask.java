/*
 * Finishes the task with done() after a delay by posting to a Handler on the main looper;
 * cancelling removes the pending post.
 */
package rs.lib.mp.task;

import android.os.Handler;
import android.os.Looper;

/** Finishes delayMs milliseconds after it starts (timed on the main looper). */
public class DelayTask extends Task {
    private final long delayMs;
    private Handler handler;
    private final Runnable finishRunnable = this::done;

    public DelayTask(long delayMs) {
        this.delayMs = delayMs;
    }

    public long getDelayMs() {
        return delayMs;
    }

    @Override
    protected void doStart() {
        handler = new Handler(Looper.getMainLooper());
        // Negative delays are clamped to 0, so the task then finishes on a later main-looper turn.
        handler.postDelayed(finishRunnable, Math.max(0L, delayMs));
    }

    @Override
    protected void doCancel() {
        if (handler != null) {
            handler.removeCallbacks(finishRunnable);
        }
    }
}
