package textformat;

/** How a text is set: font style, color and the width at which lines wrap (NaN = no wrap). */
public class TextFormat {
    private final FontStyle fontStyle;
    /**
     * 0xffffff (white) until setColor is called.
     */
    private int color = 0xffffff;
    private float maxWidth = Float.NaN;
    private Runnable changeListener;

    public TextFormat(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public int getColor() {
        return color;
    }

    /**
     * Notifies the listener even when the value is the same.
     */
    public void setColor(int value) {
        color = value;
        changed();
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(float value) {
        // NaN never equals NaN, so a NaN-to-NaN set is caught by its own check. Without it,
        // setting "no wrap" again would notify for nothing.
        if (maxWidth == value || (Float.isNaN(maxWidth) && Float.isNaN(value))) return;
        maxWidth = value;
        changed();
    }

    /** Called when the format changes (the owning text field re-measures). */
    public void setChangeListener(Runnable listener) {
        // Holds one listener; a new one replaces the old, and null removes it.
        changeListener = listener;
    }

    private void changed() {
        if (changeListener != null) changeListener.run();
    }
}
