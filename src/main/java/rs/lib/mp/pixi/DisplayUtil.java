/*
 * Reports an object's height as seen in its parent, after scale and rotation.
 */
package rs.lib.mp.pixi;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static float getHeight(DisplayObject obj) {
        return obj.getBounds().height;
    }

}
