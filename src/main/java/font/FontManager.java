package font;

import textformat.FontStyle;

/** The fonts of the ui; the default style is the default font at the ui's base size. */
public class FontManager {
    public static final String defaultFont = "sans-serif";
    public static final float DEFAULT_SIZE = 16f;

    private final float dpiScale;
    private FontStyle defaultStyle;

    public FontManager(float dpiScale) {
        this.dpiScale = dpiScale;
    }

    public FontStyle getDefaultStyle() {
        // Made on first request, then cached. Example: at dpiScale 2 the size is 16 × 2 = 32.
        if (defaultStyle == null) defaultStyle = new FontStyle(defaultFont, DEFAULT_SIZE * dpiScale);
        return defaultStyle;
    }

}
