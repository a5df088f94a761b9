package rs.lib.mp.pixi;

import java.util.ArrayList;

import rs.lib.mp.event.Signal;

/**
 * A node of the scene tree: position, scale, pivot, rotation, alpha, visibility, an optional
 * explicit size, a parent and a stage. Points map between local and global (stage) coordinates
 * through every transform up the parent chain. Layout is lazy: invalidate() marks the object
 * (and its parents) and validate() runs doLayout(). Nothing is drawn.
 */
public class DisplayObject {
    /** Pointer events that hit this object (see Stage.dispatchMotion). */
    public final Signal<RsMotionEvent> onMotion = new Signal<>();

    private String name;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float pivotX;
    private float pivotY;
    private float rotation;
    private float alpha = 1f;
    private boolean visible = true;
    /**
     * NaN means no explicit size; getWidth then falls back to the content size.
     */
    private float width = Float.NaN;
    private float height = Float.NaN;
    private boolean interactive;
    private boolean initialised;
    /**
     * Starts invalid, so the first validate runs doLayout.
     */
    private boolean invalid = true;
    private boolean validating;
    private boolean disposed;
    /**
     * Package-private; only Container sets it, together with its child list.
     */
    Container parent;
    Stage stage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    /** The horizontal scale; setScale sets both. */
    public float getScale() {
        return scaleX;
    }

    public void setScale(float value) {
        setScaleX(value);
        setScaleY(value);
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        pivotX = value;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        pivotY = value;
    }

    /** Radians, clockwise on screen (y grows downwards). */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        rotation = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        // Unchanged values return early, so the hook fires only on a real change.
        if (visible == value) return;
        visible = value;
        doVisibilityChange();
    }

    /** Hook: visibility changed. */
    protected void doVisibilityChange() {
    }

    /** Visible here and in every parent. */
    public boolean isWorldVisible() {
        for (DisplayObject o = this; o != null; o = o.parent) {
            if (!o.visible) return false;
        }
        return true;
    }

    /** The explicit width, or the content width when none was set. */
    public float getWidth() {
        return Float.isNaN(width) ? getContentWidth() : width;
    }

    public void setWidth(float value) {
        // Keeps the stored height, NaN included.
        setSize(value, height);
    }

    public float getHeight() {
        return Float.isNaN(height) ? getContentHeight() : height;
    }

    public void setHeight(float value) {
        setSize(width, value);
    }

    public void setSize(float width, float height) {
        // Needs same(), because NaN != NaN would invalidate on every repeated unset.
        if (same(this.width, width) && same(this.height, height)) return;
        this.width = width;
        this.height = height;
        invalidate();
    }

    private static boolean same(float a, float b) {
        return a == b || (Float.isNaN(a) && Float.isNaN(b));
    }

    /** The size set by setSize, NaN when unset. */
    protected float getExplicitWidth() {
        return width;
    }

    protected float getExplicitHeight() {
        return height;
    }

    protected float getContentWidth() {
        return 0f;
    }

    protected float getContentHeight() {
        return 0f;
    }

    /** Bounds in local coordinates. */
    public Rectangle getLocalBounds() {
        return new Rectangle(0f, 0f, getWidth(), getHeight());
    }

    /** Bounds in the parent's coordinates (transform applied). */
    public Rectangle getBounds() {
        Rectangle local = getLocalBounds();
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        Point p = new Point();
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the right edge and bit 1 the bottom edge, so i = 0..3 covers all
            // four corners.
            p.set(local.x + ((i & 1) == 0 ? 0f : local.width), local.y + ((i & 2) == 0 ? 0f : local.height));
            toParent(p, p);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        // The axis-aligned box of the transformed corners. 10x20 rotated by pi/2 at the origin
        // gives (-20, 0, 20, 10).
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }

    // Coordinates

    /** Maps a point from this object's space to its parent's. src and dst may be the same. */
    public void toParent(Point src, Point dst) {
        // Order: pivot, scale, rotate, translate. Pivot (5,5), scale 2 and x 100 map local (5,5)
        // to (100, y).
        float px = (src.x - pivotX) * scaleX;
        float py = (src.y - pivotY) * scaleY;
        if (rotation != 0f) {
            float c = (float) Math.cos(rotation);
            float s = (float) Math.sin(rotation);
            // rx holds the new x, so the y line still uses the old px.
            float rx = px * c - py * s;
            py = px * s + py * c;
            px = rx;
        }
        dst.x = px + x;
        dst.y = py + y;
    }

    /** Maps a point from the parent's space to this object's. A zero scale maps to the pivot. */
    public void fromParent(Point src, Point dst) {
        float px = src.x - x;
        float py = src.y - y;
        // Undoes toParent in reverse order: translate, rotate, scale, pivot.
        if (rotation != 0f) {
            float c = (float) Math.cos(-rotation);
            float s = (float) Math.sin(-rotation);
            float rx = px * c - py * s;
            py = px * s + py * c;
            px = rx;
        }
        // A zero scale has no inverse, so the axis collapses onto the pivot.
        dst.x = (scaleX == 0f ? 0f : px / scaleX) + pivotX;
        dst.y = (scaleY == 0f ? 0f : py / scaleY) + pivotY;
    }

    public Point localToGlobal(Point src, Point dst) {
        dst.set(src.x, src.y);
        // Applies each transform from this object up to the root, the stage's included.
        for (DisplayObject o = this; o != null; o = o.parent) o.toParent(dst, dst);
        return dst;
    }

    public Point localToGlobal(Point src) {
        return localToGlobal(src, new Point());
    }

    public Point globalToLocal(Point src, Point dst) {
        ArrayList<DisplayObject> chain = new ArrayList<>();
        for (DisplayObject o = this; o != null; o = o.parent) chain.add(o);
        dst.set(src.x, src.y);
        // Applies inverses from the root down, the reverse of localToGlobal.
        for (int i = chain.size() - 1; i >= 0; i--) chain.get(i).fromParent(dst, dst);
        return dst;
    }

    public Point globalToLocal(Point src) {
        return globalToLocal(src, new Point());
    }

    /** True when the global point falls on this object (visible chain, local bounds). */
    public boolean hitTest(float globalX, float globalY) {
        // A hidden parent hides the object from hit tests too.
        if (!isWorldVisible()) return false;
        Point p = globalToLocal(new Point(globalX, globalY));
        return containsLocal(p.x, p.y);
    }

    protected boolean containsLocal(float lx, float ly) {
        return getLocalBounds().contains(lx, ly);
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    // Tree

    public Container getParent() {
        return parent;
    }

    public Container requireParent() {
        if (parent == null) throw new IllegalStateException("parent is null, name=" + name);
        return parent;
    }

    public Stage getStage() {
        return stage;
    }

    public Stage requireStage() {
        if (stage == null) throw new IllegalStateException("stage is null, name=" + name);
        return stage;
    }

    void attachStage(Stage value) {
        // The same stage again runs no hooks twice.
        if (stage == value) return;
        stage = value;
        // init runs before doStageAdded, so the hook sees an initialised object.
        init();
        doStageAdded();
    }

    void detachStage() {
        if (stage == null) return;
        // The hook runs first, so getStage() is still set inside it.
        doStageRemoved();
        stage = null;
    }

    /** Hook: the object (or a parent) was added to a stage; getStage() is set. */
    protected void doStageAdded() {
    }

    /** Hook: about to leave the stage; getStage() is still set. */
    protected void doStageRemoved() {
    }

    // Lifecycle

    /** Runs doInit() once; also called when the object first reaches a stage. */
    public void init() {
        if (initialised) return;
        // The flag is set before doInit, so a re-entrant init returns at once.
        initialised = true;
        doInit();
    }

    protected void doInit() {
    }

    // Layout

    public boolean isInvalid() {
        return invalid;
    }

    /** Marks this object for layout; parents are marked too, since their layout may depend on it. */
    public void invalidate() {
        invalid = true;
        DisplayObject p = parent;
        // Stops at a parent that is already invalid or in the middle of validate. A change made
        // during its doLayout does not mark it again.
        if (p != null && !p.invalid && !p.validating) p.invalidate();
    }

    /** Runs doLayout() when invalid. */
    public void validate() {
        if (!invalid) return;
        validating = true;
        try {
            // Cleared before doLayout, so an invalidate from inside it marks the object for the
            // next validate.
            invalid = false;
            doLayout();
        } finally {
            // In finally, so an exception in doLayout cannot leave invalidate suppressed.
            validating = false;
        }
    }

    /** Hook: place children and compute sizes. */
    protected void doLayout() {
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        // Set first, so dispose calls reached again through removeChild or doDispose return.
        disposed = true;
        // Leaves the parent before doDispose runs.
        if (parent != null) parent.removeChild(this);
        doDispose();
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(name=" + name + ", x=" + x + ", y=" + y + ")";
    }
}
