package rs.lib.mp.task;

/**
 * A running group of tasks: add() starts the child at once, and a finished child leaves
 * {@link #getChildren()} before {@link #doChildFinish(Task)} is called. The group finishes when it
 * has been started and no child is left after doChildFinish.
 */
public class TaskGroup extends CompositeTask {

    @Override
    public void add(Task task, boolean handleErrorsManually) {
        super.add(task, handleErrorsManually);
        // Starts the child even before the group has started; only a finished group leaves it
        // unstarted.
        if (!isFinished() && !task.isStarted()) {
            task.start();
        }
    }

    @Override
    void onChildFinished(Task child) {
        // Removed before the hook, so doChildFinish() sees only the remaining children; a child's
        // error does not end the group.
        getChildren().remove(child);
        doChildFinish(child);
        checkComplete();
    }

    @Override
    protected void doStart() {
        // A group started with no children finishes at once.
        checkComplete();
    }

    @Override
    protected void checkComplete() {
        if (isRunning() && getChildren().isEmpty()) {
            done();
        }
    }
}
