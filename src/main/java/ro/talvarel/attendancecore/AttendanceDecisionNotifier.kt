/*
 * Builds and posts the attendance status notifications for arriving at a site, a pending
 * departure, and committed check-in or check-out, in Romanian or English as AttendanceDisplayCopy
 * decides. Each public notify method picks a fallback site name and the title and body text. It
 * then calls postNotification with a tag made of an event prefix and the site id. The cancel
 * methods rebuild the same tag strings, so they remove exactly the enter or pending-exit
 * notification posted for that site. The pin methods only forward to
 * AttendanceCoreLocationService.
 */
package ro.talvarel.attendancecore

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Holds only the Context and no other state, so every call reads the language setting and the
 * permission afresh.
 */
internal class AttendanceDecisionNotifier(
    private val context: Context
) {

    fun pinActiveSessionService(reason: String) {
        AttendanceCoreLocationService.pinActiveSession(context, reason)
    }

    fun releaseSessionPinIfIdle() {
        AttendanceCoreLocationService.releaseSessionPinIfIdle(context)
    }

    fun notifyEnteredSite(
        siteId: String,
        siteName: String?,
        remainingSeconds: Long
    ): Boolean {
        // A null or blank name falls back to the localized word for worksite, so the text never
        // shows an empty name.
        val safeSiteName = siteName?.takeIf { it.isNotBlank() } ?: AttendanceDisplayCopy.text(context, "proiect", "worksite")
        val title = AttendanceDisplayCopy.text(context, "Ai ajuns la $safeSiteName", "You arrived at $safeSiteName")
        // Zero or negative seconds means no countdown is shown, and the body just says the user is
        // in the area; 45 gives "about 45s".
        val body = if (remainingSeconds > 0) {
            AttendanceDisplayCopy.text(context, "Îți pornim pontajul în aproximativ ${remainingSeconds}s dacă rămâi în zonă.", "Your attendance will start in about ${remainingSeconds}s if you stay in the area.")
        } else {
            AttendanceDisplayCopy.text(context, "Ești în zona $safeSiteName.", "You are in the $safeSiteName area.")
        }
        // The "enter:" prefix must match cancelEnterNotification, or that cancel would miss this
        // notification.
        return postNotification("enter:$siteId", title, body)
    }

    fun notifyPendingExit(
        siteId: String,
        siteName: String?,
        remainingSeconds: Long,
        competingSiteName: String?
    ): Boolean {
        val safeSiteName = siteName?.takeIf { it.isNotBlank() } ?: AttendanceDisplayCopy.text(context, "proiect", "worksite")
        val title = AttendanceDisplayCopy.text(context, "Verificăm plecarea de la $safeSiteName", "Checking departure from $safeSiteName")
        // A null or blank competing name selects the shorter body. The seconds are printed as
        // given, with no check for zero as in notifyEnteredSite.
        val body = if (competingSiteName?.isNotBlank() == true) {
            AttendanceDisplayCopy.text(context, "Te vedem aproape de $competingSiteName. Îți închidem tura în aproximativ ${remainingSeconds}s dacă rămâi în afara zonei.", "You appear near $competingSiteName. Your shift will end in about ${remainingSeconds}s if you stay outside the area.")
        } else {
            AttendanceDisplayCopy.text(context, "Îți închidem tura în aproximativ ${remainingSeconds}s dacă rămâi în afara zonei.", "Your shift will end in about ${remainingSeconds}s if you stay outside the area.")
        }
        // The "pending_exit:" prefix must match cancelPendingExitNotification.
        return postNotification("pending_exit:$siteId", title, body)
    }

    fun notifyCheckoutCommitted(
        siteId: String,
        siteName: String?
    ): Boolean {
        val safeSiteName = siteName?.takeIf { it.isNotBlank() } ?: AttendanceDisplayCopy.text(context, "proiect", "worksite")
        // A later checkout for the same site reuses this tag, so it replaces the earlier
        // notification instead of stacking a second one.
        return postNotification(
            tag = "checkout:$siteId",
            title = AttendanceDisplayCopy.text(context, "Am închis tura", "Your shift has ended"),
            body = AttendanceDisplayCopy.text(context, "Ai plecat de la $safeSiteName.", "You left $safeSiteName.")
        )
    }

    fun notifyCheckinCommitted(
        siteId: String,
        siteName: String?
    ): Boolean {
        val safeSiteName = siteName?.takeIf { it.isNotBlank() } ?: AttendanceDisplayCopy.text(context, "proiect", "worksite")
        return postNotification(
            tag = "checkin:$siteId",
            title = AttendanceDisplayCopy.text(context, "Am pornit pontajul", "Your attendance has started"),
            body = AttendanceDisplayCopy.text(context, "Ești pontat la $safeSiteName.", "You are clocked in at $safeSiteName.")
        )
    }

    fun cancelEnterNotification(siteId: String) {
        cancel("enter:$siteId")
    }

    fun cancelPendingExitNotification(siteId: String) {
        cancel("pending_exit:$siteId")
    }

    private fun postNotification(
        tag: String,
        title: String,
        body: String
    ): Boolean {
        // Returns false before building anything, so callers can tell the user was shown nothing.
        if (!canPostNotifications()) return false
        // Runs before every post; on API 26+ re-creating an existing channel id updates its name
        // and description, so a language change reaches the channel too.
        ensureChannel()
        // An application icon of 0 means none is set, and a small icon is required, so a system
        // drawable is used instead.
        val smallIcon = context.applicationInfo.icon.takeIf { it != 0 }
            ?: android.R.drawable.ic_menu_mylocation
        // BigTextStyle lets the long countdown text expand past one line; auto-cancel removes the
        // notification when tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // The tag and its hashCode form the key, so re-posting the same tag replaces the previous
        // notification; two tags with equal hashes stay distinct because the tag is part of the
        // key.
        NotificationManagerCompat.from(context).notify(tag, tag.hashCode(), notification)
        return true
    }

    private fun cancel(tag: String) {
        // Must derive the id exactly as postNotification does, or the cancel would match nothing.
        NotificationManagerCompat.from(context).cancel(tag, tag.hashCode())
    }

    private fun canPostNotifications(): Boolean {
        // Below Android 13 there is no runtime notification permission, so this short-circuits to
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun ensureChannel() {
        // Notification channels do not exist below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // If the manager is unavailable the channel is skipped silently and posting still goes
        // ahead.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            AttendanceDisplayCopy.text(context, "Pontaj automat", "Automatic attendance"),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = AttendanceDisplayCopy.text(context, "Notificări automate pentru pontaj", "Automatic attendance notifications")
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Shared by the builder and ensureChannel, so both must use this one id.
         */
        private const val CHANNEL_ID = "attendance_decisions"
    }
}
