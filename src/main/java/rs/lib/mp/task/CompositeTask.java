package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.RsError;

/**
 * A task made of child tasks. Children added before start() start with it; a child added
 * while the composite runs starts at once. The composite finishes when every child has
 * finished (children stay in the list afterwards). A child's error finishes the composite
 * with that error, unless the child was added with handleErrorsManually = true, in which case
 * the composite's own listeners decide.
 */
public class CompositeTask extends Task {
    private final List<Task> children = new ArrayList<>();
    /**
     * Children whose errors do not finish the composite; matched by contains(), that is by
     * equals().
     */
    private final List<Task> manualErrorChildren = new ArrayList<>();

    public List<Task> getChildren() {
        return children;
    }

    public void add(Task task) {
        add(task, false);
    }

    public void add(Task task, boolean handleErrorsManually) {
        // A null or already added child is ignored, so a task is never in the list twice.
        if (task == null || children.contains(task)) {
            return;
        }
        children.add(task);
        if (handleErrorsManually) {
            manualErrorChildren.add(task);
        }
        task.parent = this;
        // A child added while the composite runs starts here; one added before start() waits for
        // doStart().
        if (isRunning() && !task.isStarted()) {
            task.start();
        }
    }

    @Override
    protected void doStart() {
        // Iterates a copy, since a child that finishes during its own start can lead to changes in
        // the list.
        for (Task child : new ArrayList<>(children)) {
            // A child that finished with an error during start() ends the composite; the remaining
            // children are not started.
            if (!isRunning()) {
                return;
            }
            if (!child.isStarted()) {
                child.start();
            }
        }
        // With no children, or with every child finished synchronously, the composite finishes
        // here.
        checkComplete();
    }

    @Override
    protected void doCancel() {
        // Iterates a copy, since each cancelled child reports back through onChildFinished during
        // the loop.
        for (Task child : new ArrayList<>(children)) {
            child.cancel();
        }
    }

    /** Called after a child's own finish listeners have run. */
    void onChildFinished(Task child) {
        if (!isRunning()) {
            return;
        }
        // The error and the manual flag are read before the hook runs.
        RsError error = child.getError();
        boolean manual = manualErrorChildren.contains(child);
        doChildFinish(child);
        // The hook may have finished or cancelled the composite; nothing more happens then.
        if (!isRunning()) {
            return;
        }
        // A manual-error child still counts as finished for completion; its error is left to the
        // listeners.
        if (error != null && !manual) {
            errorFinish(error);
            return;
        }
        checkComplete();
    }

    /** Hook: a child has finished. */
    protected void doChildFinish(Task childTask) {
    }

    protected void checkComplete() {
        if (!isRunning()) {
            return;
        }
        // Every child must be finished, including failed children with manual error handling.
        for (Task child : children) {
            if (!child.isFinished()) {
                return;
            }
        }
        done();
    }
}
