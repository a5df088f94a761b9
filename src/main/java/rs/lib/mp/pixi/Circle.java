/*
 * Derives bounds, content size and hit testing from a single radius. Only a radius change
 * invalidates layout; a colour change does not.
 */
package rs.lib.mp.pixi;

/** A filled circle centred on the local origin. */
public class Circle extends DisplayObject {
    private float radius;
    private int color;

    public float getRadius() {
        return radius;
    }

    public void setRadius(float value) {
        if (radius == value) return;
        radius = value;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    @Override
    public Rectangle getLocalBounds() {
        return new Rectangle(-radius, -radius, radius * 2, radius * 2);
    }

    @Override
    protected float getContentWidth() {
        return radius * 2;
    }

    @Override
    protected float getContentHeight() {
        return radius * 2;
    }

    @Override
    protected boolean containsLocal(float lx, float ly) {
        // An exact disc test replaces the inherited box test: with radius 10, local (8, 8) lies
        // inside the bounding box, but 64 + 64 = 128 > 100, so it misses.
        return lx * lx + ly * ly <= radius * radius;
    }
}
