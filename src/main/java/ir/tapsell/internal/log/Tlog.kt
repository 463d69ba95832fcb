/*
 * Forwards to Android Log and appends the pairs as a map, so a duplicated key keeps only its last
 * value.
 */
package ir.tapsell.internal.log

import android.util.Log

object Tlog {
    fun trace(tag: String, message: String, vararg data: Pair<String, Any?>) = Log.d(tag, "$message ${data.toMap()}")
    fun warn(tag: String, message: String) = Log.w(tag, message)
    fun error(tag: String, message: String, e: Throwable?, vararg data: Pair<String, Any?>) = Log.e(tag, "$message ${data.toMap()}", e)
}
