/*
 * Produces a Task on request through its single build method.
 */
package rs.lib.mp.task;

public interface TaskBuilder {
    Task build();
}
