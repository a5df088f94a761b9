package yo.lib.mp.gl.landscape.core;

/** What a landscape load needs from the scene: the view to show it in and the shared globe. */
public class LandscapeContext {
    private final LandscapeView view;
    private final Globe globe;

    public LandscapeContext(LandscapeView view, Globe globe) {
        this.view = view;
        // Through the shared globe every loaded landscape gets the same egg hunt.
        this.globe = globe;
    }

    public LandscapeView getView() {
        return view;
    }

    public Globe getGlobe() {
        return globe;
    }
}
