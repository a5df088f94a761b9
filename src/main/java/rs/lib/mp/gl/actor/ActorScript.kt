package rs.lib.mp.gl.actor

import character.CharacterActor

/**
 * A behaviour that drives an actor: started once, then ticked with the elapsed milliseconds until
 * it is disposed.
 */
abstract class ActorScript(val actor: CharacterActor) {
    var isRunning = false
        private set

    fun start() {
        if (isRunning) return
        isRunning = true
        doStart()
    }

    fun tick(deltaMs: Long) {
        if (isRunning) doTick(deltaMs)
    }

    fun dispose() {
        if (!isRunning) return
        isRunning = false
        doDispose()
    }

    protected open fun doStart() {}

    protected open fun doTick(t: Long) {}

    protected open fun doDispose() {}
}
