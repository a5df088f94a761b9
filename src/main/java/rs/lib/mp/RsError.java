package rs.lib.mp;

/** An error with an id, an optional user message and optional details. */
public class RsError {
    private final String id;
    private final String message;
    private final String details;

    public RsError(String id, String message) {
        this(id, message, null);
    }

    public RsError(String id, String message, String details) {
        this.id = id;
        this.message = message;
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    /** The message to show the user, or null when there is none. */
    public String getUserMessage() {
        return message;
    }

    /** A message that is never null: the user message, else one built from the id. */
    public String getDefaultMessage() {
        if (message != null && !message.isEmpty()) {
            return message;
        }
        return "Error: " + id;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RsError(id=").append(id);
        if (message != null) {
            sb.append(", message=").append(message);
        }
        if (details != null) {
            sb.append(", details=").append(details);
        }
        return sb.append(")").toString();
    }
}
