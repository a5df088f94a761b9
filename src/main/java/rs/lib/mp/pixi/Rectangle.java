/*
 * An axis-aligned box with public mutable fields; Container grows one in place when it merges
 * bounds.
 */
package rs.lib.mp.pixi;

public class Rectangle {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(float px, float py) {
        // The left and top edges are inside and the right and bottom edges outside, so (0, 0, 10,
        // 10) contains x 0 but not x 10.
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    @Override
    public String toString() {
        return "Rectangle(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
