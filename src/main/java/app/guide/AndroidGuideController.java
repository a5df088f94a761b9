package app.guide;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.YoWindow;
import app.main.MainFragment;
import onboarding.Guide;
import rs.lib.mp.thread.ThreadController;

/**
 * Runs the window's guides one at a time: a guide added while another runs waits in the queue.
 * Guides started by other guides run alongside and are paused, resumed and disposed with the
 * rest; the next guide starts only when none of them runs any more.
 */
public class AndroidGuideController {
    private final YoWindow window;
    private final List<Guide> queue = new ArrayList<>();
    private final List<Guide> running = new ArrayList<>();
    private final Guide.HostStage hostStage = new Guide.HostStage();
    private final Guide.HostLayout hostLayout = new Guide.HostLayout();
    private Guide currentGuide;
    private boolean paused;
    private boolean disposed;

    public AndroidGuideController(YoWindow window) {
        this.window = window;
    }

    public YoWindow getWindow() {
        return window;
    }

    public MainFragment getMainFragment() {
        return (MainFragment) window.getFragment();
    }

    public Guide getCurrentGuide() {
        return currentGuide;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public Guide.HostStage getHostStage() {
        return hostStage;
    }

    public Guide.HostLayout getHostLayout() {
        return hostLayout;
    }

    public Guide.ViewContext getViewContext() {
        View v = window.androidView;
        // Guides need a ViewGroup: the window view itself, else its parent; null when neither is
        // one.
        ViewGroup root = v instanceof ViewGroup ? (ViewGroup) v
                : v.getParent() instanceof ViewGroup ? (ViewGroup) v.getParent() : null;
        return new Guide.ViewContext(root);
    }

    /** Starts the guide when no other guide runs, otherwise queues it. */
    public void addGuide(Guide guide) {
        if (disposed) return;
        if (isIdle()) {
            begin(guide);
        } else {
            queue.add(guide);
        }
    }

    /** Starts the guide now; a current guide is cancelled first. */
    public void startGuide(Guide guide) {
        if (disposed) return;
        // Any startNext posted while the old guide finishes runs after begin() has set the new
        // guide, so it starts nothing.
        Guide current = currentGuide;
        currentGuide = null;
        if (current != null) {
            current.cancel();
        }
        begin(guide);
    }

    public void show(Guide guide) {
        startGuide(guide);
    }

    private void begin(Guide guide) {
        currentGuide = guide;
        guide.start();
    }

    /** The next guide to run when the queue is empty, or null. */
    protected Guide createNextGuide() {
        return null;
    }

    /** No guide is current and none started by another guide still runs. */
    private boolean isIdle() {
        return currentGuide == null && running.isEmpty();
    }

    protected void startNext() {
        if (disposed || !isIdle()) return;
        // The queue is served first; createNextGuide is asked only when the queue is empty.
        Guide next = queue.isEmpty() ? createNextGuide() : queue.remove(0);
        if (next != null) {
            begin(next);
        }
    }

    /** Called by Guide.start(). */
    public void onGuideStarted(Guide guide) {
        // Guides started by other guides are tracked here too, keeping isIdle false while any of
        // them runs; a repeated start is not added twice.
        if (!running.contains(guide)) {
            running.add(guide);
        }
    }

    /**
     * Called by a guide once it has finished or been cancelled; disposes it and moves on when no
     * guide runs any more.
     */
    public void onGuideFinished(Guide guide) {
        running.remove(guide);
        // The finished guide is disposed here, not by its caller.
        guide.dispose();
        if (guide == currentGuide) {
            currentGuide = null;
        }
        if (isIdle()) {
            // Posted rather than called, so the finishing guide's own code returns before the next
            // guide starts.
            ThreadController.getMain().post(this::startNext);
        }
    }

    public void onWindowPaused() {
        if (paused) return;
        paused = true;
        // Iterates over a copy, since pause or resume may finish a guide and change running.
        for (Guide g : new ArrayList<>(running)) {
            g.pause();
        }
    }

    public void onWindowResumed() {
        if (!paused) return;
        paused = false;
        for (Guide g : new ArrayList<>(running)) {
            g.resume();
        }
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        currentGuide = null;
        // Queued guides that never started are disposed too.
        List<Guide> guides = new ArrayList<>(running);
        guides.addAll(queue);
        queue.clear();
        running.clear();
        for (Guide g : guides) {
            g.dispose();
        }
    }
}
