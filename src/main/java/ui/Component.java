package ui;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.Skin;

/** A ui element: a container with an optional skin behind its content and an enabled state. */
public class Component extends Container {
    /** Dispatched after each visibility change. */
    public final Signal<Event> onVisibilityChange = new Signal<>();

    private Skin skin;
    private boolean enabled = true;

    @Override
    protected void doVisibilityChange() {
        onVisibilityChange.dispatch(new Event("visibilityChange"));
    }

    public Skin getSkin() {
        return skin;
    }

    /** The skin goes behind the content and takes the component's size on layout. */
    public void setSkin(Skin value) {
        if (skin == value) return;
        if (skin != null) removeChild(skin);
        skin = value;
        // Index 0 puts the skin behind every other child.
        if (value != null) addChildAt(value, 0);
        // Even a null skin invalidates, so layout runs again.
        invalidate();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        invalidate();
    }

    /** The component's box: its size, from its origin. */
    @Override
    public rs.lib.mp.pixi.Rectangle getLocalBounds() {
        // Always starts at 0,0, whatever the children's own bounds are.
        return new rs.lib.mp.pixi.Rectangle(0f, 0f, getWidth(), getHeight());
    }

    /** Size of the content without the skin. */
    @Override
    protected float getContentWidth() {
        return contentBounds()[0];
    }

    @Override
    protected float getContentHeight() {
        return contentBounds()[1];
    }

    private float[] contentBounds() {
        float w = 0f;
        float h = 0f;
        for (rs.lib.mp.pixi.DisplayObject child : getChildren()) {
            // The skin is skipped because it takes its size from the component; counting it would
            // feed that size back in. Hidden children are skipped too.
            if (child == skin || !child.isVisible()) continue;
            rs.lib.mp.pixi.Rectangle b = child.getBounds();
            // The extent is measured from the origin. A child at x 10 with width 30 makes the
            // width 40, and negative positions never widen it.
            w = Math.max(w, b.x + b.width);
            h = Math.max(h, b.y + b.height);
        }
        return new float[]{w, h};
    }

    @Override
    protected void doLayout() {
        // Runs on each layout, so the skin follows every size change.
        if (skin != null) skin.setSize(getWidth(), getHeight());
    }
}
