/*
 * Receives a tween's end event, both for a finished tween and for a canceled one.
 */
package tween;

public interface TweenListener {
    void onAnimationEnd(TweenEvent event);
}
