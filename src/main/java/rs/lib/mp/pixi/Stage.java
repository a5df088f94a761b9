package rs.lib.mp.pixi;

import ui.UiManager;

/**
 * The root of a renderer's scene. Its size is the view's size in pixels; metrics.scale is the
 * density scale. Pointer events enter through dispatchMotion.
 */
public class Stage extends Container {
    public static class Metrics {
        private float scale = 1f;

        public float getScale() {
            return scale;
        }

        public void setScale(float value) {
            scale = value;
        }
    }

    private final MpPixiRenderer renderer;
    private final Metrics metrics = new Metrics();
    private TextureAtlas uiAtlas;

    public Stage(MpPixiRenderer renderer) {
        // Assigned first, because setSize below invalidates and that calls renderer.requestFrame.
        this.renderer = renderer;
        // The stage is its own stage, so children added to it are attached at once.
        stage = this;
        // An explicit 0x0 size, so its bounds ignore children until the renderer sets the size.
        setSize(0f, 0f);
        // A stage is never attached to another, so it initialises itself.
        init();
    }

    /** A change anywhere in the tree reaches the stage, which asks the renderer for a frame. */
    @Override
    public void invalidate() {
        super.invalidate();
        // requestFrame coalesces, so many invalidations in a row still yield one frame.
        renderer.requestFrame();
    }

    public MpPixiRenderer getRenderer() {
        return renderer;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public UiManager getUiManager() {
        return renderer.getUiManager();
    }

    public float getStageWidth() {
        return getExplicitWidth();
    }

    public float getStageHeight() {
        return getExplicitHeight();
    }

    public float getPixelWidth() {
        return getExplicitWidth();
    }

    public float getPixelHeight() {
        return getExplicitHeight();
    }

    public TextureAtlas getUiAtlas() {
        return uiAtlas;
    }

    public void setUiAtlas(TextureAtlas value) {
        uiAtlas = value;
    }

    /** A sprite holding the ui atlas image of that name (empty when the atlas lacks it). */
    public Sprite createSprite(String name) {
        Sprite sprite = new Sprite(name);
        // A missing region gives an empty sprite rather than an error.
        if (uiAtlas != null && uiAtlas.hasRegion(name)) sprite.addChild(uiAtlas.createImage(name));
        return sprite;
    }

    /**
     * Sends the event to the top-most interactive object under it, then to its interactive
     * parents until one marks it consumed. Returns true when some object received it.
     */
    public boolean dispatchMotion(RsMotionEvent e) {
        // Only interactive objects are found, though non-interactive containers are searched.
        DisplayObject target = findInteractiveAt(e.getX(), e.getY());
        if (target == null) return false;
        // Bubbles up the parent chain; non-interactive objects are skipped.
        for (DisplayObject o = target; o != null && !e.consumed; o = o.getParent()) {
            if (!o.isInteractive()) continue;
            // Local coordinates are recomputed for each receiver.
            Point local = o.globalToLocal(new Point(e.getX(), e.getY()));
            e.localX = local.x;
            e.localY = local.y;
            o.onMotion.dispatch(e);
        }
        // True even when no listener consumed the event.
        return true;
    }
}
