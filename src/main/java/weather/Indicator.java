/*
 * Shows the temperature as one text field in the default font at size 40; setText passes the value
 * straight to that field.
 */
package weather;

import rs.lib.mp.pixi.Container;
import text.TextField;
import textformat.FontStyle;
import textformat.TextFormat;

/** The temperature indicator of the top bar. */
public class Indicator extends Container {
    private final TextField temperature = new TextField(new TextFormat(new FontStyle(font.FontManager.defaultFont, 40f)));

    public Indicator() {
        addChild(temperature);
    }

    public void setText(String value) {
        temperature.setText(value);
    }
}
