package rs.lib.mp.pixi;

/**
 * The look of a component: a container sized by its owner. Its width and height stay NaN until
 * setSize is called; a size change lays it out again on validate().
 */
public class Skin extends Container {
    private int color;

    @Override
    public float getWidth() {
        // No fallback to the children's bounds: NaN until setSize is called.
        return getExplicitWidth();
    }

    @Override
    public float getHeight() {
        return getExplicitHeight();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }
}
