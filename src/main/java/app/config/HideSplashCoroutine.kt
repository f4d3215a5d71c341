/*
 * Hides the splash layout one second after being called. If the stored AgreePrivacy flag is not
 * yet true, it shows the privacy dialog and asks for notification permission once the dialog is
 * dismissed; if the flag is set, it asks right away.
 */
package app.config

import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import app.privacy.PrivacyDialogFragment
import androidx.core.content.ContextCompat
import com.evtatra.ac.UnityContainerActivity
import kotlinx.coroutines.delay
import com.blankj.utilcode.util.SPUtils

suspend fun hideSplash(activity: UnityContainerActivity) {
    // Suspends without blocking the thread, so this must be called from a coroutine.
    delay(1000L)
    activity.layout?.visibility = View.GONE
    try {
        // Defaults to false, so a first run with no stored value shows the dialog.
        val isAgreePrivacy = SPUtils.getInstance("shit").getBoolean("AgreePrivacy", false)
        if (!isAgreePrivacy) {
            val dialog = PrivacyDialogFragment()
            dialog.onDismissListener = {
                // 仅 API33+ 请求通知权限
                try {
                    // Below API 33 the permission is treated as granted, so the launcher is only
                    // used on Android 13 and later, and only when the permission is still missing.
                    val isGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
                    } else true
                    if (!isGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                    }
                } catch (_: Exception) { }
            }
            dialog.show(activity.supportFragmentManager, "privacy")
        } else {
            // Privacy already agreed — 仅 API33+ 请求通知权限
            try {
                val isGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
                } else true
                if (!isGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                }
            } catch (_: Exception) { }
        }
    } catch (_: Exception) { }
}
