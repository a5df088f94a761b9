package animation

import rs.lib.mp.pixi.DisplayObject
import tween.Tween

object TweenFactory {
    /** A tween of [target]'s alpha. */
    @JvmStatic
    fun create(target: DisplayObject): Tween = Tween({ target.alpha }, { target.alpha = it })
}
