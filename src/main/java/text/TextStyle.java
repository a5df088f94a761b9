package text;

/** A font name and a size in pixels, for text fields made by TextFieldFactory. */
public class TextStyle {
    private final String font;
    private final int size;

    /**
     * The size is in pixels.
     */
    public TextStyle(String font, int size) {
        this.font = font;
        this.size = size;
    }

    public String getFont() {
        return font;
    }

    public int getSize() {
        return size;
    }
}
