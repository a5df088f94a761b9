package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.event.Signal;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;

/**
 * Loads landscapes into the view of the request's context. The info comes from the landscape
 * info collection (a landscape not yet known there is added). onLoad carries the new landscape.
 */
public class LandscapeController {
    public final Signal<Landscape> onLoad = new Signal<>();

    private LandscapeLoadRequest lastRequest;
    private boolean slideShow;

    public LandscapeLoadRequest getLastRequest() {
        return lastRequest;
    }

    public boolean isSlideShow() {
        return slideShow;
    }

    public Landscape load(LandscapeLoadRequest request, boolean startSlideShow) {
        // Recorded before loading starts.
        lastRequest = request;
        slideShow = startSlideShow;
        LandscapeContext context = request.getLandscapeContext();
        String id = request.getLandscapeId();
        LandscapeInfo info = LandscapeInfoCollection.get(id);
        // An unknown id gets fresh info, which is stored so the next load finds the same object.
        if (info == null) {
            info = new LandscapeInfo(id);
            LandscapeInfoCollection.put(info);
        }
        Landscape landscape = new Landscape(id, context.getGlobe().getEggHunt());
        landscape.setInfo(info);
        // This disposes the landscape shown before and attaches the new one; onLoad fires only
        // after that.
        context.getView().setLandscape(landscape);
        onLoad.dispatch(landscape);
        return landscape;
    }
}
