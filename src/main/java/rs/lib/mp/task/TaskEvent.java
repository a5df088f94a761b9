/*
 * Event for a task's start or finish, carrying the task and using it as the event target.
 */
package rs.lib.mp.task;

import rs.lib.mp.event.Event;

public class TaskEvent extends Event {
    public static final String START = "start";
    public static final String FINISH = "finish";

    private final Task task;

    public TaskEvent(Task task) {
        // Without a type, the event is a finish event.
        this(FINISH, task);
    }

    public TaskEvent(String type, Task task) {
        super(type);
        this.task = task;
        setTarget(task);
    }

    public Task getTask() {
        return task;
    }
}
