package rs.lib.mp.pixi;

import gl.Shader;

/**
 * A display object that renders itself with a shader (spine skeletons). The renderer calls
 * render(transform) with the object's model-view matrix; color and alpha reach the subclass
 * through updateColorTransform().
 */
public class RenderObject extends DisplayObject {
    private MpPixiRenderer renderer;
    private Shader shader;
    /**
     * White means no tint. _colorTransform stays null until setColor.
     */
    private int color = 0xffffff;
    /** Color multipliers r, g, b, a then offsets r, g, b, a; null until a color is set. */
    protected float[] _colorTransform;

    public MpPixiRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(MpPixiRenderer value) {
        renderer = value;
    }

    public Shader getShader() {
        return shader;
    }

    public void setShader(Shader value) {
        shader = value;
    }

    public Shader requireShader() {
        if (shader == null) throw new IllegalStateException("shader is null, name=" + getName());
        return shader;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
        float[] ct = new float[8];
        // 0xff8000 gives multipliers 1, about 0.502 and 0.
        ct[0] = ((value >> 16) & 0xff) / 255f;
        ct[1] = ((value >> 8) & 0xff) / 255f;
        ct[2] = (value & 0xff) / 255f;
        // The alpha multiplier is 1; the four offsets keep the array's zero default.
        ct[3] = 1f;
        _colorTransform = ct;
        updateColorTransform();
    }

    @Override
    public void setAlpha(float value) {
        super.setAlpha(value);
        // DisplayObject.setAlpha has no hook, so the subclass is told here.
        updateColorTransform();
    }

    /** Hook: color or alpha changed. */
    protected void updateColorTransform() {
    }

    /** Renders when visible: initialises on first use, then doRender. */
    public void render(float[] transform) {
        // Checked again here since render can be called outside renderTree.
        if (isDisposed() || !isVisible()) return;
        // An object rendered before reaching a stage still gets its single doInit.
        init();
        doRender(transform);
    }

    protected void doRender(float[] transform) {
    }
}
