package tooltip;

import ui.Component;

/**
 * A tooltip: a label over a skin. Its size is the label's; the skin is sized to match on
 * layout. The label's text wraps within maxWidth (NaN = unlimited), which subclasses apply.
 */
public class TooltipBase extends Component {
    private TooltipLabel label;
    private float maxWidth = Float.NaN;

    public TooltipLabel getLabel() {
        return label;
    }

    public void setLabel(TooltipLabel value) {
        // Setting the same label again does nothing.
        if (label == value) return;
        // The old label is detached so the tooltip only ever holds one label child.
        if (label != null) removeChild(label);
        label = value;
        if (value != null) addChild(value);
        invalidate();
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(float value) {
        // Invalidates even when the value is unchanged.
        maxWidth = value;
        invalidate();
    }
}
