package ui;

import font.FontManager;

/** Ui-wide metrics: the density scale (pixels per dp) and the fonts sized for it. */
public class UiManager {
    private float dpiScale = 1f;
    private FontManager fontManager = new FontManager(1f);

    public float getDpiScale() {
        return dpiScale;
    }

    public void setDpiScale(float value) {
        // An equal scale keeps the FontManager; any change replaces it, so references taken
        // earlier keep the old sizes.
        if (dpiScale == value) return;
        dpiScale = value;
        fontManager = new FontManager(value);
    }

    public FontManager getFontManager() {
        return fontManager;
    }
}
