package rs.lib.mp.task;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * A unit of work with a lifecycle: start() -> doInit() -> doStart() -> finish.
 * A task finishes by done(), errorFinish(..) or cancel(); finishing sets the flags, calls
 * doFinish(e), dispatches onFinishSignal with a TaskEvent and calls onFinishCallback.
 * The default doStart() runs doRun() on a worker thread when a subclass overrides doRun(),
 * then finishes on the task's thread; any other task finishes when it calls done().
 */
public class Task {

    public interface FinishCallback {
        void onFinish(TaskEvent event);
    }

    /**
     * Made lazily on the first doRun() and shared by all tasks.
     */
    private static ExecutorService workers;

    private static synchronized ExecutorService workers() {
        if (workers == null) {
            // A cached pool gives each concurrent doRun() a thread and reuses idle ones; daemon
            // threads never keep the process alive.
            workers = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "task-worker");
                t.setDaemon(true);
                return t;
            });
        }
        return workers;
    }

    public final Signal<Event> onStartSignal = new Signal<>();
    public final Signal<Event> onFinishSignal = new Signal<>();
    public FinishCallback onFinishCallback;

    /**
     * The GL controller by default; results after doRun() and the ThreadSafe calls run on it.
     */
    protected ThreadController threadController = ThreadController.getGl();

    private String name;
    private boolean started;
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private RsError error;
    /**
     * Set by CompositeTask.add(); finish() reports to it.
     */
    CompositeTask parent;

    public Task() {
    }

    public String getName() {
        return name != null ? name : getClass().getSimpleName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    public CompositeTask getParent() {
        return parent;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        // A cancelled task or one with an error is finished but not successful.
        return finished && !cancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    public void start() {
        // A second start() is ignored; retry() runs a task again.
        if (started) {
            return;
        }
        started = true;
        running = true;
        onStartSignal.dispatch(new TaskEvent(TaskEvent.START, this));
        doInit();
        // doInit() may already have finished the task (done, error or cancel); doStart() is then
        // skipped.
        if (finished) {
            return;
        }
        doStart();
    }

    /** Starts the task again from a clean state; a running task restarts only when forced. */
    public void retry(boolean force) {
        if (running && !force) {
            return;
        }
        // A forced retry stops the running work through doCancel(); finish() is not called, so no
        // finish event is sent for that run.
        if (running) {
            cancelled = true;
            doCancel();
        }
        // Every flag is reset so that start() gets past its started guard.
        started = false;
        running = false;
        finished = false;
        cancelled = false;
        error = null;
        start();
    }

    public void cancel() {
        // Cancelling a finished task does nothing; doCancel() runs before finish(), so work stops
        // before listeners hear of it.
        if (finished) {
            return;
        }
        cancelled = true;
        doCancel();
        finish();
    }

    /** Finishes successfully. */
    public void done() {
        finish();
    }

    public void finish() {
        // Only the first finish counts; later done, errorFinish or cancel calls are ignored.
        if (finished) {
            return;
        }
        // The flags are set before doFinish() and the listeners, so they see the task finished and
        // not running.
        finished = true;
        running = false;
        TaskEvent e = new TaskEvent(this);
        doFinish(e);
        onFinishSignal.dispatch(e);
        if (onFinishCallback != null) {
            onFinishCallback.onFinish(e);
        }
        // The parent hears of it last, after this task's own listeners.
        if (parent != null) {
            parent.onChildFinished(this);
        }
    }

    protected void errorFinish(RsError error) {
        if (finished) {
            return;
        }
        // Set before finish(), so doFinish(), the listeners and the parent can read the error.
        this.error = error;
        finish();
    }

    /** errorFinish from any thread: it runs on the task's thread. */
    public void errorFinishThreadSafe(RsError error) {
        threadController.execute(() -> errorFinish(error));
    }

    /** done() from any thread: it runs on the task's thread. */
    public void doneThreadSafe() {
        threadController.execute(this::done);
    }

    protected void doInit() {
    }

    protected void doStart() {
        // A subclass counts only if some class between it and Task declares doRun().
        if (!overridesDoRun()) {
            // A leaf without doRun() finishes by its own done(), errorFinish(..) or cancel().
            return;
        }
        workers().execute(() -> {
            Throwable failure = null;
            try {
                doRun();
            } catch (Throwable t) {
                failure = t;
            }
            final Throwable f = failure;
            // The result goes back to the task's thread; a task that finished meanwhile, for
            // example by cancel(), ignores it.
            threadController.post(() -> {
                if (finished) {
                    return;
                }
                if (f != null) {
                    // getMessage() may be null; String.valueOf() then gives "null".
                    errorFinish(new RsError("error", String.valueOf(f.getMessage()), f.toString()));
                } else {
                    done();
                }
            });
        });
    }

    /** Blocking work; runs on a worker thread. */
    protected void doRun() {
    }

    protected void doCancel() {
    }

    protected void doFinish(TaskEvent e) {
    }

    private boolean overridesDoRun() {
        // Stops before Task, so Task's own empty doRun() never counts.
        for (Class<?> c = getClass(); c != null && c != Task.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("doRun") && m.getParameterCount() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getName() + "(finished=" + finished + ", cancelled=" + cancelled + ", error=" + error + ")";
    }
}
