/*
 * Lays out text with fixed metrics: measure() splits it into lines and computes width and height,
 * and each of doLayout, getContentWidth and getContentHeight reruns measure. A change to the text
 * or the format invalidates the object.
 */
package text;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.pixi.DisplayObject;
import textformat.TextFormat;

/**
 * A text display object. It measures its text with fixed metrics (a character is half the font
 * size wide, a line 1.25 font sizes high) and wraps words at the format's max width.
 */
public class TextField extends DisplayObject {
    private final TextFormat format;
    private String text = "";
    private List<String> lines = new ArrayList<>();
    private float textWidth;
    private float textHeight;

    public TextField(TextFormat format) {
        this.format = format;
        format.setChangeListener(this::invalidate);
    }

    public TextFormat getFormat() {
        return format;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        // Null becomes empty, and an unchanged text skips the invalidation.
        String v = value == null ? "" : value;
        if (v.equals(text)) return;
        text = v;
        invalidate();
    }

    public float getMaxWidth() {
        return format.getMaxWidth();
    }

    public void setMaxWidth(float value) {
        format.setMaxWidth(value);
    }

    private float charWidth() {
        return format.getFontStyle().getSize() * 0.5f;
    }

    private void measure() {
        float cw = charWidth();
        float max = format.getMaxWidth();
        List<String> result = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so text ending in a newline adds an empty
        // last line.
        for (String paragraph : text.split("\n", -1)) {
            // A NaN max width means no wrapping; at size 20 a character is 10 wide, so with max
            // 100 a 10-character paragraph fits whole.
            if (Float.isNaN(max) || paragraph.length() * cw <= max) {
                result.add(paragraph);
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // With cw 10 and max 100, "aaaa bbbb ccc" gives "aaaa bbbb" (90) and "ccc"; a lone
                // word wider than max still gets its own line.
                if (line.length() > 0 && candidate.length() * cw > max) {
                    result.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            result.add(line.toString());
        }
        float w = 0f;
        for (String l : result) w = Math.max(w, l.length() * cw);
        lines = result;
        textWidth = w;
        // Height is lines times 1.25 font sizes, e.g. 3 lines at size 20 give 75; empty text gives
        // 0 though it yields one empty line.
        textHeight = text.isEmpty() ? 0f : result.size() * format.getFontStyle().getSize() * 1.25f;
    }

    @Override
    protected void doLayout() {
        measure();
    }

    @Override
    protected float getContentWidth() {
        measure();
        return textWidth;
    }

    @Override
    protected float getContentHeight() {
        measure();
        return textHeight;
    }
}
