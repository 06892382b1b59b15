/*
 * Notifies registered listeners of a permission map only when it differs from the last one
 * published, ignoring its two timing keys.
 */
package ro.talvarel.attendancecore

import java.util.concurrent.CopyOnWriteArraySet

object AttendancePrivacyEvents {
    private val listeners = CopyOnWriteArraySet<(Map<String, Any?>) -> Unit>()
    private var previous: Map<String, Any?>? = null

    fun add(listener: (Map<String, Any?>) -> Unit) { listeners.add(listener) }
    fun remove(listener: (Map<String, Any?>) -> Unit) { listeners.remove(listener) }

    @Synchronized
    fun publish(permission: Map<String, Any?>) {
        val semantic = permission - setOf("evaluatedAt", "evaluatedElapsedMs")
        if (semantic == previous) return
        previous = semantic
        // Listeners get the full map, timestamps included; runCatching swallows one listener's
        // failure so the rest still run.
        listeners.forEach { listener -> runCatching { listener(permission) } }
    }
}
