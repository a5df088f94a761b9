package rs.lib.mp.pixi;

/** A filled rectangle of the size given by setSize. */
public class ColorRect extends DisplayObject {
    private int color;

    public ColorRect() {
        // An explicit 0x0 size, so getWidth and getHeight return it rather than the content size.
        setSize(0f, 0f);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }
}
