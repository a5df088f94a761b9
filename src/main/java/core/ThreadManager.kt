package core

import android.os.Looper
import java.util.concurrent.Executor
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

/**
 * Access to the app's threads. There is one looper: the main thread controller and the GL
 * ("engine") thread controller both post to Android's main Looper.
 */
object ThreadManager {
    /** Dispatched by [invalidate]: the scene asks for a redraw. */
    @JvmField
    val onInvalidate = Signal<Any?>()

    /**
     * Every task goes through the main thread controller's post, whatever thread calls execute.
     */
    private val executor = Executor { ThreadController.getMain().post(it) }

    @JvmStatic
    fun getInstance(): ThreadManager = this

    @JvmStatic
    fun getMainThreadController(): ThreadController = ThreadController.getMain()

    /**
     * getMain, mainThread and getMainThreadController all return the same main controller.
     */
    @JvmStatic
    fun getMain(): ThreadController = ThreadController.getMain()

    @JvmStatic
    val mainThread: ThreadController
        get() = ThreadController.getMain()

    /** The thread of the current context: the main thread. */
    @JvmStatic
    fun getThread(): ThreadController = ThreadController.getMain()

    /** The engine's (GL) thread controller. */
    @JvmStatic
    fun getThreadController(): ThreadController = ThreadController.getGl()

    /** Runs work in the background of the UI; posted to the main looper, after the current task. */
    @JvmStatic
    fun getExecutor(): Executor = executor

    @JvmStatic
    fun now(): Long = Clock.now()

    /**
     * Compares loopers, so it never throws. A thread without a looper gives null and counts as not
     * main.
     */
    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Throws when called off the main thread. */
    @JvmStatic
    fun check() {
        ThreadController.getMain().checkThread()
    }

    /**
     * Same check as check(): throws when called off the main thread.
     */
    @JvmStatic
    fun assertMainThread() {
        check()
    }

    @JvmStatic
    fun invalidate() {
        onInvalidate.dispatch(null)
    }
}
