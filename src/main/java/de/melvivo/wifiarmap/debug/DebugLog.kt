/*
 * Each d, w or e call goes through add, which writes the message to logcat first and then stores a
 * timestamped copy. That copy goes into a bounded deque under a lock, and a fresh list is
 * published to lines. snapshot and clear take the same lock, so they never see a half-finished
 * add.
 */
package de.melvivo.wifiarmap.debug

import android.util.Log
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide diagnostic log. Mirrors every entry to logcat (visible over `adb logcat -s WifiARMap`)
 * AND keeps it in an observable in-app buffer of the most recent lines.
 */
object DebugLog {
    const val TAG = "WifiARMap"
    /**
     * Once the deque holds more than this many lines, the oldest are dropped first, so the 1501st
     * add evicts the very first line.
     */
    private const val MAX_LINES = 1500

    private val lock = Any()
    private val buffer = ArrayDeque<String>()
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines.asStateFlow()

    private val timeFormat =
        DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

    fun d(message: String) = add(Log.DEBUG, 'D', message)
    fun w(message: String) = add(Log.WARN, 'W', message)

    fun e(message: String, t: Throwable? = null) {
        // Only the exception's simple class name and message are kept, not its stack trace.
        val full = if (t == null) message else "$message (${t.javaClass.simpleName}: ${t.message})"
        add(Log.ERROR, 'E', full)
    }

    fun snapshot(): String = synchronized(lock) { buffer.joinToString("\n") }

    fun clear() = synchronized(lock) {
        buffer.clear()
        _lines.value = emptyList()
    }

    private fun add(priority: Int, tag: Char, message: String) {
        Log.println(priority, TAG, message)
        val line = "${timeFormat.format(Instant.now())} $tag $message"
        synchronized(lock) {
            buffer.addLast(line)
            while (buffer.size > MAX_LINES) buffer.removeFirst()
            // A copied list is published so collectors never see the deque change under them.
            _lines.value = buffer.toList()
        }
    }
}
