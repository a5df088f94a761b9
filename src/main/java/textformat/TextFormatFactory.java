/*
 * Gives a new text format around the given font style.
 */
package textformat;

public final class TextFormatFactory {
    private TextFormatFactory() {
    }

    public static TextFormat create(FontStyle fontStyle) {
        return new TextFormat(fontStyle);
    }
}
