package rs.lib.mp.task;

/** A task that runs until done() is called. */
public class ManualTask extends Task {
}
