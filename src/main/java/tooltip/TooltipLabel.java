/*
 * Holds one text field and sizes itself from the horizontal layout's result, not from its
 * children's bounds. doLayout stores the width and height the layout returns, and both
 * content-size getters validate first when invalid, so a read after an invalidation runs the
 * layout before returning the stored size.
 */
package tooltip;

import rs.lib.mp.ui.layout.HorizontalLayout;
import text.TextField;
import textformat.TextFormat;
import ui.Component;

/** The text of a tooltip, laid out in a row with the layout's gap as padding around it. */
public class TooltipLabel extends Component {
    private final HorizontalLayout layout = new HorizontalLayout();
    private final TextField content;
    private float layoutWidth;
    private float layoutHeight;

    public TooltipLabel(TextFormat format) {
        content = new TextField(format);
        addChild(content);
    }

    public HorizontalLayout getLayout() {
        return layout;
    }

    public TextField getContent() {
        return content;
    }

    public String getText() {
        return content.getText();
    }

    public void setText(String value) {
        content.setText(value);
    }

    @Override
    protected void doLayout() {
        // The layout measures this component and hands back width then height in a two-element
        // array.
        float[] size = layout.apply(this);
        layoutWidth = size[0];
        layoutHeight = size[1];
        super.doLayout();
    }

    @Override
    protected float getContentWidth() {
        // Without this, a read while invalid would return the size from the previous layout, or 0
        // before the first one.
        if (isInvalid()) validate();
        return layoutWidth;
    }

    @Override
    protected float getContentHeight() {
        if (isInvalid()) validate();
        return layoutHeight;
    }
}
