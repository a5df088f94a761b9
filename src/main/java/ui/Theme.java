/*
 * Holds a named pair of ui colors, text and background as int values, fixed in the constructor and
 * only read back through the getters.
 */
package ui;

/** The colors of the ui over the landscape. */
public class Theme {
    private final String name;
    private final int textColor;
    private final int backgroundColor;

    public Theme(String name, int textColor, int backgroundColor) {
        this.name = name;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public String getName() {
        return name;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
