package yo.lib.mp.gl.landscape.actor;

import framebuffer.Vec2;
import framebuffer.Vec3;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.mp.gl.landscape.core.LandscapeView;

/**
 * A display object placed in the landscape's world. Its screen position comes from the view's
 * projector and its scale is the actor scale times the depth scale. With z-order update on, it
 * keeps its place among siblings so that nearer actors (smaller z) come later (on top).
 */
public class LandscapeActor extends Container {
    private final LandscapeView view;
    private final DisplayObject content;
    private float worldX;
    private float worldY;
    private float worldZ;
    private float vx;
    private float actorScale = 1f;
    private boolean zOrderUpdateEnabled;

    public LandscapeActor(LandscapeView view, DisplayObject content) {
        this.view = view;
        this.content = content;
        if (content != null) addChild(content);
    }

    public LandscapeView getView() {
        return view;
    }

    public DisplayObject getContent() {
        return content;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        worldX = value;
        updatePosition();
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        worldY = value;
        updatePosition();
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
        updatePosition();
        // Only a change in z can move the actor among its siblings, so the x and y setters skip
        // the re-sort.
        if (zOrderUpdateEnabled) updateZOrder();
    }

    /** Velocity along x, world units per second; tick() applies it. */
    public float getVx() {
        return vx;
    }

    public void setVx(float value) {
        vx = value;
    }

    public boolean isZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    public void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
        // Turning it on re-sorts at once; turning it off keeps the current place.
        if (value) updateZOrder();
    }

    /** The actor's own scale; the depth scale is applied on top. */
    @Override
    public void setScale(float value) {
        // The drawn scale becomes actorScale times the depth scale, so getScale() returns the
        // actor's own part, not what is drawn.
        actorScale = value;
        updatePosition();
    }

    @Override
    public float getScale() {
        return actorScale;
    }

    /** Moves by the velocity over deltaMs. */
    public void tick(long deltaMs) {
        // With no motion there is nothing to project again.
        if (vx == 0f) return;
        // deltaMs is in ms and vx in units per second: vx 50 and deltaMs 16 move worldX by 0.8.
        worldX += vx * deltaMs * 0.001f;
        updatePosition();
    }

    protected void updatePosition() {
        // Without a view the world fields still change, but the screen position stays as it was.
        if (view == null) return;
        Vec2 p = view.getProjector().project(new Vec3(worldX, worldY, worldZ));
        setX(p.getX());
        setY(p.getY());
        // Example: actorScale 2 at z 1000 with focal length 1000 gives 2 × 0.5 = 1.
        float s = actorScale * view.getProjector().scaleForZ(worldZ);
        setScaleX(s);
        setScaleY(s);
    }

    protected void updateZOrder() {
        Container parent = getParent();
        if (parent == null) return;
        int index = 0;
        for (DisplayObject sibling : parent.getChildren()) {
            // Skipping itself makes index a position among the other children.
            if (sibling == this) continue;
            // Stops at the first nearer actor, so this one goes just below it; siblings are taken
            // to be in order already, and non-actor siblings are passed over without a comparison.
            if (sibling instanceof LandscapeActor && ((LandscapeActor) sibling).worldZ < worldZ) break;
            index++;
        }
        if (parent.indexOf(this) != index) parent.addChildAt(this, index);
    }
}
