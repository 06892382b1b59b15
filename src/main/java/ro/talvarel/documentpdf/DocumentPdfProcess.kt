/*
 * Reports whether this process is isolated: Process.isIsolated on P and later, otherwise a uid
 * different from the app's.
 */
package ro.talvarel.documentpdf

import android.content.Context
import android.os.Build
import android.os.Process

object DocumentPdfProcess {
    @JvmStatic
    fun isIsolated(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Process.isIsolated()
        else Process.myUid() != context.applicationInfo.uid
}
