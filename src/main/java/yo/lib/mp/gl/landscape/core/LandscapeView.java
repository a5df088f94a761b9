package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.MpPixiRenderer;

/** Shows one landscape at a time: its parts' containers, the projector and the swipe input. */
public class LandscapeView extends Container {
    private final MpPixiRenderer renderer;
    private final Projector projector = new Projector();
    private final SwipeController swipeController = new SwipeController();
    private Landscape landscape;

    public LandscapeView(MpPixiRenderer renderer) {
        this.renderer = renderer;
        setName("landscapeView");
    }

    public MpPixiRenderer getRenderer() {
        return renderer;
    }

    public Projector getProjector() {
        return projector;
    }

    public SwipeController getSwipeController() {
        return swipeController;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    /** Replaces the shown landscape; the previous one is disposed. */
    public void setLandscape(Landscape value) {
        // Setting the same landscape again does nothing, so it is not disposed and reattached.
        if (landscape == value) return;
        // The old landscape's part containers leave before the new landscape attaches.
        if (landscape != null) landscape.dispose();
        landscape = value;
        if (value != null) value.attach(this);
        invalidate();
    }

    @Override
    protected void doDispose() {
        // Disposing the view disposes the landscape it shows.
        setLandscape(null);
        super.doDispose();
    }
}
