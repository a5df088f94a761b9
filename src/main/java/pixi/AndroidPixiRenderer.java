package pixi;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.pixi.Stage;
import yo.lib.mp.gl.landscape.core.Globe;
import yo.lib.mp.gl.landscape.core.LandscapeStage;

/** The renderer behind the Android GL view: a landscape stage and pause with the activity. */
public class AndroidPixiRenderer extends MpPixiRenderer {
    private Globe globe;

    public AndroidPixiRenderer(String name) {
        super(name);
    }

    @Override
    protected Stage createStage() {
        // Runs from the super constructor, before this class's fields are set.
        if (globe == null) globe = new Globe();
        return new LandscapeStage(this, globe);
    }

    public Globe getGlobe() {
        return globe;
    }

    public LandscapeStage getLandscapeStage() {
        return (LandscapeStage) getStage();
    }

    /** A paused renderer makes no frames; resuming asks for one. */
    public void setPaused(boolean value) {
        setPausedState(value);
    }
}
