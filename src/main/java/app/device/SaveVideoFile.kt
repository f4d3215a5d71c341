/*
 * The storage permission request calls one of these. A grant saves the video as described below; a
 * denial only sends Unity the permission-alert call and saves nothing.
 */
package app.device

import android.app.Application
import android.media.MediaScannerConnection
import android.os.Environment
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PermissionUtils
import com.evtatra.ac.unity.UnityAPI
import java.io.File

/** Below Android Q: once storage is granted, copies the video into DCIM/<package> and scans it. */
class SaveVideoFile(
    private val application: Application,
    private val packageName: String,
    private val fileName: String,
    private val videoPath: String,
) : PermissionUtils.SimpleCallback {
    override fun onGranted() {
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), packageName)
        val target = File(dir, fileName)
        // Only a successful copy is handed to the media scanner, so a failed copy reports nothing.
        // The scan is requested without a completion callback.
        if (FileUtils.copy(File(videoPath), target)) {
            MediaScannerConnection.scanFile(application, arrayOf(target.absolutePath), arrayOf("video/mp4"), null)
        }
    }

    override fun onDenied() {
        UnityAPI.notifyOpenPermissionaAlert()
    }
}
