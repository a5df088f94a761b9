package resource;

/** Where a resource (a bitmap, a file) is found; subclasses name the kind of place. */
public abstract class ResourceLocator {
}
