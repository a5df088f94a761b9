/*
 * Wraps the renderer with a call counter: each invalidate() bumps the count, marks the renderer's
 * stage invalid and requests a frame, so getInvalidateCount tells how many redraws were asked for.
 */
package view;

import pixi.AndroidPixiRenderer;

/** The main scene view; invalidate() asks the renderer for a new frame. */
public class MainView {
    private final AndroidPixiRenderer renderer;
    private final MainViewController controller = new MainViewController();
    private int invalidateCount;

    public MainView(AndroidPixiRenderer renderer) {
        this.renderer = renderer;
    }

    public MainViewController getController() {
        return controller;
    }

    public int getInvalidateCount() {
        return invalidateCount;
    }

    public void invalidate() {
        invalidateCount++;
        renderer.getStage().invalidate();
        renderer.requestFrame();
    }
}
