package rs.lib.mp.pixi;

/** A container of images or shapes with a light (tint) color applied to its content. */
public class Sprite extends Container {
    private int colorLight = 0xffffff;

    public Sprite() {
    }

    public Sprite(String name) {
        setName(name);
    }

    public int getColorLight() {
        return colorLight;
    }

    public void setColorLight(int value) {
        // Alpha bits are dropped: 0x80ff0000 stores 0xff0000.
        colorLight = value & 0xffffff;
    }
}
