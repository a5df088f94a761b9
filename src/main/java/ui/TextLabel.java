/*
 * Shows one text field centred in a box that is the larger of the text's size and the minimums,
 * and its touch area can reach beyond that box. A pointer up while enabled dispatches onAction.
 * setFontStyle swaps in a new field carrying over the text, wrap width and color, while a theme
 * sets only the current format's color. Fades run through a lazily made tween after an optional
 * delay posted to the main thread. A generation counter lets a newer call or disposal cancel a
 * start that is still pending.
 */
package ui;

import animation.TweenFactory;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.thread.ThreadController;
import text.TextField;
import textformat.FontStyle;
import textformat.TextFormat;
import tween.Tween;

/**
 * A text with an optional background; it is as large as its text, and at least minWidth x
 * minHeight. When enabled, a pointer up on it (a touch area of at least minTouchWidth x
 * minTouchHeight) dispatches onAction. setTargetAlpha fades to an alpha after the fade delay.
 */
public class TextLabel extends Component {
    public static final long FADE_MS = 300L;

    public final Signal<Event> onAction = new Signal<>();

    private TextField textField;
    private String backgroundMode;
    private String foregroundMode;
    private Theme theme;
    private float minWidth;
    private float minHeight;
    private float minTouchWidth;
    private float minTouchHeight;
    private long fadeDelay;
    private Tween fadeTween;
    /**
     * Raised by each setTargetAlpha call and by disposal; a delayed start goes ahead only if the
     * number it captured is still current.
     */
    private int fadeGeneration;

    public TextLabel() {
        textField = new TextField(new TextFormat(new FontStyle(font.FontManager.defaultFont, font.FontManager.DEFAULT_SIZE)));
        addChild(textField);
        onMotion.add(e -> {
            // Disabled labels still get the event but dispatch nothing.
            if (e.isUp() && isEnabled()) onAction.dispatch(new Event("action"));
        });
    }

    @Override
    protected void doInit() {
        setInteractive(true);
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String value) {
        textField.setText(value);
    }

    public TextField getTextField() {
        return textField;
    }

    public TextFormat getTextFormat() {
        return textField.getFormat();
    }

    /** A new font keeps the text and the wrap width. */
    public void setFontStyle(FontStyle value) {
        // A new format and field are needed because a format's font style is final and cannot
        // change in place.
        TextFormat format = new TextFormat(value);
        format.setMaxWidth(textField.getMaxWidth());
        format.setColor(textField.getFormat().getColor());
        TextField field = new TextField(format);
        field.setText(textField.getText());
        // The old field is removed so that content bounds and layout see only the new one.
        removeChild(textField);
        textField = field;
        addChild(field);
    }

    /** Apply pending changes: lay out now. */
    public void apply() {
        validate();
    }

    public void setBackgroundMode(String value) {
        backgroundMode = value;
        invalidate();
    }

    public void setBackgroundStyle(String value) {
        setBackgroundMode(value);
    }

    public void setForegroundMode(String value) {
        foregroundMode = value;
        invalidate();
    }

    public void setTextStyle(String value) {
        setForegroundMode(value);
    }

    public void setTheme(Theme value) {
        theme = value;
        // Only the current format's color changes; a null theme leaves the color as it is. A later
        // setFontStyle keeps this color because it copies it into the new format.
        if (value != null) textField.getFormat().setColor(value.getTextColor());
    }

    public void setColorTheme(Theme value) {
        setTheme(value);
    }

    public float getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(float value) {
        minWidth = value;
        invalidate();
    }

    public float getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(float value) {
        minHeight = value;
        invalidate();
    }

    public float getMinTouchWidth() {
        return minTouchWidth;
    }

    public void setMinTouchWidth(float value) {
        minTouchWidth = value;
    }

    public float getMinTouchHeight() {
        return minTouchHeight;
    }

    public void setMinTouchHeight(float value) {
        minTouchHeight = value;
    }

    @Override
    protected float getContentWidth() {
        // A 40-wide text with minWidth 64 gives 64, and doLayout then centres the text at x 12.
        return Math.max(minWidth, textField.getWidth());
    }

    @Override
    protected float getContentHeight() {
        return Math.max(minHeight, textField.getHeight());
    }

    @Override
    protected void doLayout() {
        // Validating first makes the text's width and height current before the centring below
        // reads them.
        textField.validate();
        // The text is centred in the label's box.
        textField.setX((getWidth() - textField.getWidth()) / 2f);
        textField.setY((getHeight() - textField.getHeight()) / 2f);
        super.doLayout();
    }

    /** The touch area is the label's box grown around its centre to the minimum touch size. */
    @Override
    protected boolean containsLocal(float lx, float ly) {
        // A 30x20 label with a 48x48 touch minimum gives w 48, h 48, left -9 and top -14, so
        // points from (-9,-14) up to but not including (39,34) hit.
        float w = Math.max(getWidth(), minTouchWidth);
        float h = Math.max(getHeight(), minTouchHeight);
        float left = (getWidth() - w) / 2f;
        float top = (getHeight() - h) / 2f;
        // Left and top edges are inclusive, right and bottom edges exclusive.
        return lx >= left && ly >= top && lx < left + w && ly < top + h;
    }

    /** Delay before the next setTargetAlpha fade starts, ms. */
    public void setFadeDelay(long value) {
        fadeDelay = value;
        // A running fade restarts toward the same target with the new delay; a start that is
        // posted but not yet run keeps the old delay.
        if (fadeTween != null && fadeTween.isRunning()) {
            float target = fadeTween.getTargetValue();
            fadeTween.stop();
            setTargetAlpha(target);
        }
    }

    /** Fades alpha to value over FADE_MS, after the fade delay. */
    public void setTargetAlpha(float value) {
        // Incremented before anything else, so a delayed start from an earlier call finds a stale
        // generation and returns.
        final int generation = ++fadeGeneration;
        // Stopping sends a canceled end to tween listeners and leaves the value where it was, and
        // the next play starts from there.
        if (fadeTween != null && fadeTween.isRunning()) fadeTween.stop();
        Runnable start = () -> {
            // Disposal also raises the generation, so a start posted before doDispose never runs.
            if (generation != fadeGeneration || isDisposed()) return;
            if (fadeTween == null) {
                // Made on first use only and then kept, with its duration fixed at FADE_MS.
                fadeTween = TweenFactory.create(this);
                fadeTween.setDuration(FADE_MS);
            }
            fadeTween.setTargetValue(value);
            fadeTween.play();
        };
        // With a zero or negative delay the fade starts before setTargetAlpha returns.
        if (fadeDelay > 0) ThreadController.getMain().post(start, fadeDelay);
        else start.run();
    }

    @Override
    protected void doDispose() {
        // Invalidates any posted start before the tween is torn down.
        fadeGeneration++;
        if (fadeTween != null) {
            fadeTween.stop();
            // stop comes first so listeners still registered hear the canceled end; dispose then
            // clears them, and its own stop does nothing.
            fadeTween.dispose();
            fadeTween = null;
        }
        super.doDispose();
    }
}
