/*
 * Created on first access with the application context; the same logger is returned after that.
 */
package u4

import com.blankj.utilcode.util.Utils
import com.facebook.appevents.AppEventsLogger

/** The app-events logger the app holds. */
object EventLogger {
    val logger: AppEventsLogger by lazy { AppEventsLogger.newLogger(Utils.getApp()) }
}
