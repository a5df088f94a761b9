package resource;

/** A resource found by a file path (or url) string. */
public class StringLocator extends ResourceLocator {
    private final String value;

    public StringLocator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringLocator && ((StringLocator) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
