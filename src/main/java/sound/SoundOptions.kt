package sound

import yo.lib.mp.model.options.Options

/** Sound settings, kept in the options. */
class SoundOptions private constructor() {
    /** Volume from 0 to 1. */
    var volume: Float
        get() = Options.getFloat("sound.volume", 1f)
        set(value) = Options.setString("sound.volume", value.coerceIn(0f, 1f).toString())

    /**
     * The only instance; the volume is kept under "sound.volume", clamped to 0..1 when set, and 1
     * when unset.
     */
    companion object {
        @JvmStatic
        val instance = SoundOptions()
    }
}
