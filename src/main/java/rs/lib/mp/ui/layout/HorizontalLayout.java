package rs.lib.mp.ui.layout;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;

/**
 * Places a container's visible children in a row, gap apart, starting gap in from the left and
 * top edges; the size needed (with gap on every side) is returned.
 */
public class HorizontalLayout {
    private float gap;

    public float getGap() {
        return gap;
    }

    public void setGap(float value) {
        gap = value;
    }

    /** Lays out the children and returns {width, height} including the gap around them. */
    public float[] apply(Container container) {
        float x = gap;
        float height = 0f;
        boolean any = false;
        for (DisplayObject child : container.getChildren()) {
            if (!child.isVisible()) continue;
            // Validated first, so width and height are read after validation.
            child.validate();
            child.setX(x);
            child.setY(gap);
            // x ends one gap past the last child: gap 10 with widths 50 and 30 gives
            // 10+50+10+30+10 = 110.
            x += child.getWidth() + gap;
            height = Math.max(height, child.getHeight());
            any = true;
        }
        // With no visible child the size is 2*gap by 2*gap.
        return new float[]{any ? x : 2 * gap, height + 2 * gap};
    }
}
