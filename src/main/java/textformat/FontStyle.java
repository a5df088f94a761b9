/*
 * Holds a fixed font name and float size that text formats read; toString prints both, so name
 * "sans" with size 12 gives "FontStyle(sans, 12.0)".
 */
package textformat;

/** A font family and a size in pixels. */
public class FontStyle {
    private final String fontName;
    private final float size;

    public FontStyle(String fontName, float size) {
        this.fontName = fontName;
        this.size = size;
    }

    public String getFontName() {
        return fontName;
    }

    public float getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "FontStyle(" + fontName + ", " + size + ")";
    }
}
