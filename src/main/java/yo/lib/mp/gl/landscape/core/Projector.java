package yo.lib.mp.gl.landscape.core;

import framebuffer.Vec2;
import framebuffer.Vec3;

/**
 * Perspective projection of the landscape's world onto the view. The world has x to the right,
 * y up from the ground and z away from the viewer; the camera stands cameraHeight above the
 * ground. A point at depth z is scaled by focalLength / (focalLength + z) towards the horizon.
 */
public class Projector {
    private float focalLength = 1000f;
    private float horizonY = 300f;
    private float centerX = 0f;
    private float cameraHeight = 200f;

    public void setup(float focalLength, float horizonY, float centerX, float cameraHeight) {
        this.focalLength = focalLength;
        this.horizonY = horizonY;
        this.centerX = centerX;
        this.cameraHeight = cameraHeight;
    }

    public float getHorizonY() {
        return horizonY;
    }

    public float scaleForZ(float z) {
        // z 0 gives 1, and z equal to focalLength gives 0.5; z must stay above -focalLength.
        return focalLength / (focalLength + z);
    }

    public Vec2 project(Vec3 p) {
        float s = scaleForZ(p.getZ());
        // With the defaults, the point (100, 0, 1000) has s 0.5 and lands at (50, 300 + 200 × 0.5
        // = 400).
        return new Vec2(centerX + p.getX() * s, horizonY + (cameraHeight - p.getY()) * s);
    }

    /** Depth of the ground point seen at screen y; the horizon and above are infinitely far. */
    public float zForScreenY(float screenY) {
        float s = (screenY - horizonY) / cameraHeight;
        if (s <= 0f) return Float.MAX_VALUE;
        // The inverse of project for ground points: screen y 400 gives s 0.5 and z = 1000 / 0.5 −
        // 1000 = 1000.
        return focalLength / s - focalLength;
    }

    public float worldXForScreen(float screenX, float z) {
        // Inverse of project's x at a known depth.
        return (screenX - centerX) / scaleForZ(z);
    }

    public float worldYForScreen(float screenY, float z) {
        // Inverse of project's y at a known depth.
        return cameraHeight - (screenY - horizonY) / scaleForZ(z);
    }
}
