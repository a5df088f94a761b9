package interpolation;

/** Base of the app's interpolators. */
public abstract class AbstractValueInterpolator implements ValueInterpolator {
}
