package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.pixi.Stage;

/** The renderer's stage: the landscape view below, the ui added over it by the view. */
public class LandscapeStage extends Stage {
    private final LandscapeView landscapeView;
    private final LandscapeContext landscapeContext;

    public LandscapeStage(MpPixiRenderer renderer, Globe globe) {
        super(renderer);
        // The stage, its view and its context are created together, and each stage has its own
        // view.
        landscapeView = new LandscapeView(renderer);
        landscapeContext = new LandscapeContext(landscapeView, globe);
        // First child of the stage, so anything added later is drawn over the landscape.
        addChild(landscapeView);
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public LandscapeContext getLandscapeContext() {
        return landscapeContext;
    }
}
