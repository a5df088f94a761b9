package command;

/** A command the app sends or handles; subclasses name their type. */
public abstract class Command {
    /** The key that tells this command apart from other commands. */
    public abstract String getType();

    @Override
    public String toString() {
        // A type "x" prints as Command(x).
        return "Command(" + getType() + ")";
    }
}
