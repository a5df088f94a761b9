package screen;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.event.Signal;

/**
 * The weather panel at the top of the screen. It is expanded or collapsed and may be dragged;
 * each change is dispatched. The panel's offset follows the drag and the tutorial's hint offset.
 */
public class Hud extends Container {
    public final Signal<Object> onDragStateChange = new Signal<>();
    public final Signal<Object> onExpandedChange = new Signal<>();

    private final Panel panel = new Panel();
    private boolean dragging;
    /**
     * The hud starts expanded.
     */
    private boolean expanded = true;

    public Hud() {
        addChild(panel);
    }

    public Panel getPanel() {
        return panel;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean value) {
        // Dispatches only on a real change; setting the same value sends nothing.
        if (dragging == value) return;
        dragging = value;
        onDragStateChange.dispatch(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean value) {
        if (expanded == value) return;
        expanded = value;
        // Expanding or collapsing drops any drag offset; the hint offset stays.
        panel.setDragOffsetY(0f);
        invalidate();
        // Dispatched after the offset reset and invalidate(), so listeners see the new state.
        onExpandedChange.dispatch(this);
    }

    /** The sliding part of the hud; offsetY = drag offset + hint offset. */
    public static class Panel extends Container {
        private float dragOffsetY;
        private float hintOffsetY;

        public float getOffsetY() {
            // A drag of -20 with a hint of 8 gives an offset of -12.
            return dragOffsetY + hintOffsetY;
        }

        public void setDragOffsetY(float value) {
            dragOffsetY = value;
            // Both setters write y, so the panel's y always equals the sum of the two offsets.
            setY(getOffsetY());
        }

        public float getHintOffsetY() {
            return hintOffsetY;
        }

        public void setHintOffsetY(float value) {
            hintOffsetY = value;
            setY(getOffsetY());
        }
    }
}
