package content

import app.spine.SpineSkeleton

/**
 * The spine skeleton an actor shows, with the animation it plays when nothing else is played.
 */
class SpineContent(val skeleton: SpineSkeleton) {
    var defaultAnimation: String? = null
        private set

    /** Plays the animation looped on track 0 and keeps it as the default. */
    fun setDefaultAnimation(name: String) {
        defaultAnimation = name
        // Starts playing at once; a later call replaces both the default and the animation on
        // track 0.
        skeleton.playAnimation(0, name, true, false)
    }
}
