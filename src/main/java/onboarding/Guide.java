package onboarding;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.YoWindow;
import app.guide.AndroidGuideController;
import controls.ButtonController;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * A guide shown over the main screen. Its controller starts it, pauses and resumes it with the
 * window, and disposes it after it finishes. Subclasses fill in the protected hooks.
 */
public abstract class Guide {
    /** Dispatched with this guide once it has finished or been cancelled. */
    public final Signal<Guide> finishSignal = new Signal<>();

    /** Set by callers that show the guide on demand. */
    public boolean visible;

    private final AndroidGuideController controller;
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private boolean disposing;
    private boolean disposed;
    private boolean dismissed;
    private boolean paused;
    private Runnable timeout;

    public Guide(AndroidGuideController controller) {
        this.controller = controller;
    }

    public AndroidGuideController getHost() {
        return controller;
    }

    public AndroidGuideController getController() {
        return controller;
    }

    public YoWindow getWindow() {
        return controller.getWindow();
    }

    public ViewContext getViewContext() {
        return controller.getViewContext();
    }

    public HostStage getHostStage() {
        return controller.getHostStage();
    }

    public HostLayout getHostLayout() {
        return controller.getHostLayout();
    }

    public boolean isStarted() {
        return started;
    }

    /** Started and not yet finished. */
    public boolean isRunning() {
        return started && !finished;
    }

    /** Running and not being disposed; guards against finishing twice. */
    public boolean isActive() {
        return isRunning() && !disposing && !disposed;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return finished || cancelled || disposed;
    }

    public boolean isDisposing() {
        return disposing;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isPaused() {
        return paused;
    }

    public void start() {
        if (started) {
            throw new IllegalStateException("Guide already started: " + this);
        }
        if (disposed) {
            return;
        }
        started = true;
        paused = controller.isPaused();
        controller.onGuideStarted(this);
        doInit();
        if (finished) return;
        onStart();
        if (finished) return;
        doStart();
        if (finished) return;
        launch();
    }

    public void finish() {
        end(false);
    }

    public void cancel() {
        end(true);
    }

    private void end(boolean cancel) {
        if (!started || finished) {
            return;
        }
        cancelTimeout();
        cancelled = cancel;
        finished = true;
        onFinish();
        doStop();
        finishSignal.dispatch(this);
        controller.onGuideFinished(this);
    }

    /** Asks the guide to go away; it ends when it is ready to (see dismissWhenReady). */
    public void dismiss() {
        if (!isRunning() || dismissed) {
            return;
        }
        dismissed = true;
        dismissWhenReady();
    }

    public void dismissWhenReady() {
        finish();
    }

    public void pause() {
        if (paused) return;
        paused = true;
        if (isRunning()) {
            onPaused();
            doPause();
        }
    }

    public void resume() {
        if (!paused) return;
        paused = false;
        if (isRunning()) {
            onResumed();
            doResume();
        }
    }

    public void dispose() {
        if (disposed || disposing) {
            return;
        }
        disposing = true;
        if (isRunning()) {
            cancel();
        }
        cancelTimeout();
        onDispose();
        finishSignal.removeAll();
        disposing = false;
        disposed = true;
    }

    /** Dismisses the guide after ms unless cancelTimeout() comes first. */
    public void setTimeout(long ms) {
        cancelTimeout();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (timeout != this) return;
                timeout = null;
                dismiss();
            }
        };
        timeout = r;
        ThreadController.getMain().post(r, ms);
    }

    public void cancelTimeout() {
        timeout = null;
    }

    /** Called once right after start; base guides that show at once override it. */
    public void launch() {
    }

    protected void onStart() {
    }

    protected void onFinish() {
    }

    protected void onDispose() {
    }

    protected void onPaused() {
    }

    protected void onResumed() {
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doStop() {
    }

    protected void doPause() {
    }

    protected void doResume() {
    }

    /** The Android view that guide popups are added to. */
    public static final class ViewContext {
        public final ViewGroup root;

        public ViewContext(ViewGroup root) {
            this.root = root;
        }
    }

    /** The host's stage; onReady is done once the window has initialised. */
    public static final class HostStage {
        public final Ready onReady = new Ready();
    }

    /** A one-way latch: runnables given before it is done run when it is done. */
    public static final class Ready {
        private boolean done;
        private final List<Runnable> pending = new ArrayList<>();

        public boolean isDone() {
            return done;
        }

        public void whenDone(Runnable r) {
            if (done) {
                r.run();
            } else {
                pending.add(r);
            }
        }

        public void done() {
            if (done) return;
            done = true;
            List<Runnable> list = new ArrayList<>(pending);
            pending.clear();
            for (Runnable r : list) {
                r.run();
            }
        }
    }

    /** The host's layout; its view holds the controllers of the main screen's buttons. */
    public static final class HostLayout {
        public final HostView view = new HostView();
    }

    public static final class HostView {
        /** The location search button's controller, set by the screen that owns the button. */
        public ButtonController buttonController;
    }
}
