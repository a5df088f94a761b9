/*
 * Keeps an ordered child list and a parent link on each child, and carries the stage reference
 * down the tree as children join or leave. addChildAt first detaches a child from its previous
 * parent, then sets the parent link, invalidates and attaches the stage; removeChild reverses
 * these steps. Stage attach and detach, layout and disposal walk copies of the list, since child
 * callbacks and disposal can change it during the walk. Bounds, hit tests and findInteractiveAt
 * come from the visible children unless an explicit size is set.
 */
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A display object with children, drawn (conceptually) in list order, the last on top. */
public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public int indexOf(DisplayObject child) {
        return children.indexOf(child);
    }

    public void addChild(DisplayObject child) {
        // A child already here is counted in size(), so it moves to the last index: with 3
        // children, index 2 is still the end once it has been taken out.
        addChildAt(child, child.parent == this ? children.size() - 1 : children.size());
    }

    /** Adds (or moves) the child to index; a child of another container leaves it first. */
    public void addChildAt(DisplayObject child, int index) {
        if (child == this) throw new IllegalArgumentException("a container cannot contain itself");
        if (child.parent != null) {
            if (child.parent == this) {
                children.remove(child);
                // The list is one shorter after removal, so the index is clamped. The stage has
                // not changed, so nothing is attached again.
                children.add(Math.min(index, children.size()), child);
                invalidate();
                return;
            }
            child.parent.removeChild(child);
        }
        // An index past the end appends instead of throwing.
        children.add(Math.min(index, children.size()), child);
        child.parent = this;
        invalidate();
        // The stage is attached after the parent link is set, so init and doStageAdded already see
        // the child in this container.
        Stage s = getStage();
        if (s != null) child.attachStage(s);
    }

    public void removeChild(DisplayObject child) {
        // Null and non-members are ignored, so a second removal does nothing.
        if (child == null || !children.remove(child)) return;
        // The parent is cleared first, so stage-removal hooks already see the child detached.
        child.parent = null;
        child.detachStage();
        invalidate();
    }

    public void removeChildren() {
        for (DisplayObject child : new ArrayList<>(children)) removeChild(child);
    }

    @Override
    void attachStage(Stage value) {
        // Returning when the stage is already set stops repeated init and hook calls down the
        // subtree.
        if (getStage() == value) return;
        super.attachStage(value);
        for (DisplayObject child : new ArrayList<>(children)) {
            // A child moved to another parent by an earlier hook during this walk is skipped.
            if (child.parent == this) child.attachStage(value);
        }
    }

    @Override
    void detachStage() {
        if (getStage() == null) return;
        // Children leave first, so their doStageRemoved runs while this container still has its
        // stage.
        for (DisplayObject child : new ArrayList<>(children)) child.detachStage();
        super.detachStage();
    }

    /** Lays this container out when invalid, then each child. */
    @Override
    public void validate() {
        super.validate();
        for (DisplayObject child : new ArrayList<>(children)) child.validate();
    }

    /** Union of the visible children's bounds; an explicit size wins. */
    @Override
    public Rectangle getLocalBounds() {
        // This applies only when both width and height were set; one of them alone still falls
        // back to the union of the children.
        if (!Float.isNaN(getExplicitWidth()) && !Float.isNaN(getExplicitHeight())) {
            return new Rectangle(0f, 0f, getExplicitWidth(), getExplicitHeight());
        }
        Rectangle union = null;
        for (DisplayObject child : children) {
            if (!child.isVisible()) continue;
            Rectangle b = child.getBounds();
            if (union == null) {
                // getBounds returns a new rectangle, so the first one can be grown in place.
                union = b;
            } else {
                // The right and bottom edges are taken before x and y move: union (0, 0, 10, 10)
                // with b (-5, 2, 10, 4) gives x -5 and width 15.
                float right = Math.max(union.x + union.width, b.x + b.width);
                float bottom = Math.max(union.y + union.height, b.y + b.height);
                union.x = Math.min(union.x, b.x);
                union.y = Math.min(union.y, b.y);
                union.width = right - union.x;
                union.height = bottom - union.y;
            }
        }
        // With no visible children, the result is an empty rectangle at the origin, so the content
        // size is 0.
        return union == null ? new Rectangle() : union;
    }

    @Override
    protected float getContentWidth() {
        return getLocalBounds().width;
    }

    @Override
    protected float getContentHeight() {
        return getLocalBounds().height;
    }

    @Override
    protected boolean containsLocal(float lx, float ly) {
        // An explicit width lets the own bounds count as a hit. Children are then tested by
        // mapping back to global coordinates, because hitTest takes global points.
        if (!Float.isNaN(getExplicitWidth()) && super.containsLocal(lx, ly)) return true;
        Point g = localToGlobal(new Point(lx, ly));
        for (DisplayObject child : children) {
            if (child.isVisible() && child.hitTest(g.x, g.y)) return true;
        }
        return false;
    }

    /** The top-most interactive object under the global point, or null. */
    public DisplayObject findInteractiveAt(float globalX, float globalY) {
        if (!isVisible()) return null;
        // Walks from the end so the top-most child wins, and a nested container answers for its
        // whole subtree before any sibling below it is checked.
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject child = children.get(i);
            if (!child.isVisible()) continue;
            if (child instanceof Container) {
                DisplayObject hit = ((Container) child).findInteractiveAt(globalX, globalY);
                if (hit != null) return hit;
            } else if (child.isInteractive() && child.hitTest(globalX, globalY)) {
                return child;
            }
        }
        // The container itself counts only after no child matched.
        if (isInteractive() && hitTest(globalX, globalY)) return this;
        return null;
    }

    @Override
    protected void doDispose() {
        // dispose removes each child from this list, so the walk uses a copy.
        for (DisplayObject child : new ArrayList<>(children)) child.dispose();
        super.doDispose();
    }
}
