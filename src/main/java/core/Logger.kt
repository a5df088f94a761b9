/*
 * Thin wrappers over android.util.Log. The methods log at info, debug, warn or error level, and
 * those without a tag use the fixed tag "app". The printf-style overloads go through format, which
 * does not throw: a bad pattern falls back to the pattern followed by the arguments.
 */
package core

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/** The app's log. */
object Logger {
    private const val TAG = "app"

    private fun format(fmt: String, args: Array<out Any?>): String {
        // With no arguments the text is returned untouched, so a lone % in a plain message never
        // reaches String.format.
        if (args.isEmpty()) return fmt
        return try {
            String.format(fmt, *args)
        } catch (e: Exception) {
            // Example: format("n=%d", ["x"]) fails on the type mismatch and yields "n=%d x".
            fmt + " " + args.joinToString(", ")
        }
    }

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    /** printf-style: log("x=%d", 5). */
    @JvmStatic
    fun log(fmt: String, vararg args: Any?) {
        // A call with exactly two strings resolves to log(tag, message) instead, so its first
        // string becomes the tag, not a pattern.
        Log.i(TAG, format(fmt, args))
    }

    @JvmStatic
    fun logWithTag(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun i(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
    }

    /** printf-style with a tag: info("Tag", "n=%d", 5); with no args the message is logged as is. */
    @JvmStatic
    fun info(tag: String, fmt: String, vararg args: Any?) {
        Log.i(tag, format(fmt, args))
    }

    @JvmStatic
    fun infoFormat(tag: String, fmt: String, vararg args: Any?) {
        Log.i(tag, format(fmt, args))
    }

    @JvmStatic
    fun print(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun printTagged(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun debugFormat(tag: String, fmt: String, vararg args: Any?) {
        Log.d(tag, format(fmt, args))
    }

    @JvmStatic
    fun warn(message: String) {
        Log.w(TAG, message)
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun error(t: Throwable) {
        // Passing the throwable makes Log append its stack trace after the toString text.
        Log.e(TAG, t.toString(), t)
    }

    @JvmStatic
    fun exception(t: Throwable) {
        Log.e(TAG, t.toString(), t)
    }

    @JvmStatic
    fun logException(t: Throwable) {
        Log.e(TAG, t.toString(), t)
    }

    /** The throwable's stack trace as text; "null" for none. */
    @JvmStatic
    fun formatException(t: Throwable?): String {
        if (t == null) return "null"
        val sw = StringWriter()
        // printStackTrace writes the whole trace, causes included, into the in-memory writer.
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
}
