package rs.lib.mp.pixi;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    /** Width of the object's bounds in its parent's space (scale, pivot and rotation applied). */
    public static float getWidth(DisplayObject obj) {
        return obj.getBounds().width;
    }

    public static float getHeight(DisplayObject obj) {
        return obj.getBounds().height;
    }

    /** Bounds of obj in global (stage) coordinates. */
    public static Rectangle getGlobalBounds(DisplayObject obj) {
        Rectangle b = obj.getBounds();
        Container parent = obj.getParent();
        if (parent == null) return b;
        Point a = parent.localToGlobal(new Point(b.x, b.y));
        Point c = parent.localToGlobal(new Point(b.x + b.width, b.y + b.height));
        return new Rectangle(Math.min(a.x, c.x), Math.min(a.y, c.y), Math.abs(c.x - a.x), Math.abs(c.y - a.y));
    }
}
