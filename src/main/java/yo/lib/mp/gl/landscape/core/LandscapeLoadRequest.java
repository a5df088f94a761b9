/*
 * Carries what LandscapeController.load() needs: the context that supplies the view and globe, and
 * the id used to look up or create the landscape info. Only showProgress can change after
 * construction, and it starts true.
 */
package yo.lib.mp.gl.landscape.core;

/** A request to show a landscape; showProgress asks for a progress indicator while it loads. */
public class LandscapeLoadRequest {
    private final LandscapeContext landscapeContext;
    private final String landscapeId;
    private boolean showProgress = true;

    public LandscapeLoadRequest(LandscapeContext landscapeContext, String landscapeId) {
        this.landscapeContext = landscapeContext;
        this.landscapeId = landscapeId;
    }

    public LandscapeContext getLandscapeContext() {
        return landscapeContext;
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    public boolean getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean value) {
        showProgress = value;
    }

    @Override
    public String toString() {
        // Shows the id and the flag only; the context is left out.
        return "LandscapeLoadRequest(" + landscapeId + ", showProgress=" + showProgress + ")";
    }
}
