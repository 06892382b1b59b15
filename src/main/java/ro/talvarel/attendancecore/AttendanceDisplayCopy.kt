/*
 * Chooses between Romanian and English copy. A stored choice of "ro" or "en" wins, and otherwise
 * English is used only when the default locale's language is "en". The preference is read on every
 * call, so setLanguage affects the next text call at once.
 */
package ro.talvarel.attendancecore

import android.content.Context

import java.util.Locale

internal object AttendanceDisplayCopy {
    private const val PREFS = "attendance_display_copy"
    private const val LANGUAGE = "language"

    fun setLanguage(context: Context, language: String) {
        // Any other value throws IllegalArgumentException, so only "ro" or "en" can ever be
        // stored.
        require(language == "ro" || language == "en") { "Unsupported display language" }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(LANGUAGE, language).apply()
    }

    fun isEnglish(context: Context): Boolean {
        val stored = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(LANGUAGE, null)
        if (stored == "en") return true
        if (stored == "ro") return false
        return Locale.getDefault().language == "en"
    }

    fun text(context: Context, romanian: String, english: String): String =
        if (isEnglish(context)) english else romanian
}
