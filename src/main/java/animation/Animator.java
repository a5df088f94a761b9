package animation;

import interpolation.AbstractValueInterpolator;
import interpolation.ValueInterpolator;

/**
 * Base class for animators
 */
public abstract class Animator {

    private AbstractValueInterpolator interpolator;

    public void setInterpolator(AbstractValueInterpolator value) {
        interpolator = value;
    }

    /**
     * Sets animation progress, passing it through the interpolator when there is one
     * @param progress animation progress
     */
    public final void setProgress(float progress)
    {
        // Read the field once so the null check and the call see the same interpolator.
        ValueInterpolator interpolator = this.interpolator;
        float v;
        if(interpolator != null)
        {
            v = interpolator.getInterpolation(progress);
        }
        else
        {
            // With no interpolator the raw progress is applied unchanged.
            v = progress;
        }
        update(v);
    }

    /**
     * Applies animation values to the animated subject according to progress
     * @param progress interpolated progress
     */
    protected abstract void update(float progress);

}
