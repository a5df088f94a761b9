package rs.lib.mp.task;

/**
 * A task with a result. Subclasses do their blocking work in doRun() (a worker thread) and
 * return what it produced from getResult().
 */
public abstract class ResultTask<T> extends Task {
    /**
     * Meaningful once the task has finished with isSuccess() true.
     */
    public abstract T getResult();
}
