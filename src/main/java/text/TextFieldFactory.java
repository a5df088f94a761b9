/*
 * Makes text fields either from a TextStyle, whose font and integer size become a new format's
 * font style, or from an existing format.
 */
package text;

import textformat.FontStyle;
import textformat.TextFormat;

public final class TextFieldFactory {
    private TextFieldFactory() {
    }

    public static TextField create(TextStyle style) {
        return new TextField(new TextFormat(new FontStyle(style.getFont(), style.getSize())));
    }

    public static TextField create(TextFormat format) {
        return new TextField(format);
    }
}
