package tween

/** A tween's end: [canceled] is true when it was stopped before reaching its target. */
class TweenEvent(val tween: Tween, val canceled: Boolean)
