/*
 * Posts local notifications from a bundled JSON schedule each time WorkManager runs it. doWork
 * returns early when notifications can't be shown, then reads local_notification.json into a
 * LocalNotificationList. It keeps entries not yet flagged as sent today whose hour is the current
 * hour, and posts a random title with the message at the same index. A FlagStore key per joined
 * title list and day marks each entry as sent, so later runs in the same hour skip it. Every path
 * returns success, so WorkManager does not retry a run.
 */
package com.soltavel.toys.jkml.notification

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.IntentUtils
import com.blankj.utilcode.util.NotificationUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.Utils
import com.dens.antistress.toys.R
import flags.FlagStore
import notifications.LocalNotificationList
import notifications.NotificationTextUtils
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Calendar
import kotlin.random.Random

class NotificationWorker(val appContext: Context, workerParams: WorkerParameters) :
        Worker(appContext, workerParams) {

    override fun doWork(): Result {
        try {
            // On API 33 and above posting needs the runtime permission; without it the run still
            // ends as success, so it is not retried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(appContext, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
            ) {
                return Result.success()
            }
            // Notifications turned off for the app also end the run as success without reading the
            // schedule.
            if (!NotificationManagerCompat.from(Utils.getApp()).areNotificationsEnabled()) {
                return Result.success()
            }
            val items: LocalNotificationList = appContext.assets.open("local_notification.json").use {
                val json = if (it != null) {
                    try {
                        // Both charset branches pick UTF-8, differing only in letter case.
                        ConvertUtils.input2OutputStream(it)?.toString(
                            if (StringUtils.isSpace("utf-8") || !Charset.isSupported("utf-8")) "UTF-8" else "utf-8"
                        ) ?: ""
                    } catch (ex: UnsupportedEncodingException) {
                        ex.printStackTrace()
                        ""
                    }
                } else {
                    ""
                }
                // Empty or unreadable JSON makes Gson return null, which fails the non-null
                // declaration and ends the run through the outer catch.
                GsonUtils.getGson().fromJson(json, LocalNotificationList::class.java)
            }
            items
                    .asSequence()
                    .filter { item ->
                        // One flag per title and per day (year * 1000 + day of year)
                        val titleKey = item.title?.let { NotificationTextUtils.join(it) } ?: ""
                        val day = Calendar.getInstance()
                        // DAY_OF_YEAR is at most 366, so day 45 of a year gives the year times
                        // 1000 plus 45, and no two days share a stamp.
                        val dayStamp = day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR)
                        val shown = FlagStore.store.getBoolean("have_send_notification_${titleKey}_$dayStamp", false)
                        // Monday = 1 ... Sunday = 7
                        val weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
                        // Calendar numbers Sunday 1 and Monday 2, so Monday maps to 1 and Sunday
                        // to 7.
                        val today = if (weekDay != Calendar.SUNDAY) weekDay - 1 else 7
                        // An entry is dropped on the day whose number equals its week value. A
                        // null week counts as 0, which no day matches, so such entries pass every
                        // day.
                        !shown && today != (item.week ?: 0)
                    }
                    .filter { item -> item.time == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
                    .forEach {
                        // A null or empty title list makes nextInt(0) throw outside the inner try,
                        // and the outer catch then ends the run before the remaining entries.
                        val random = Random.nextInt(it.title?.size ?: 0)
                        val title = it.title?.getOrNull(random) ?: ""
                        // A message list shorter than the title list can yield an empty content
                        // string, and then nothing is posted.
                        val content = it.message?.getOrNull(random) ?: ""
                        try {
                            if (title.isNotEmpty() && content.isNotEmpty()) {
                                val notificationCompat = Utils.Consumer<NotificationCompat.Builder> {
                                    // Tapping the notification opens the app's launch intent, and
                                    // it is removed once tapped.
                                    it.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(content).setAutoCancel(true)
                                        .setContentIntent(PendingIntent.getActivity(appContext, 0, IntentUtils.getLaunchAppIntent(appContext.packageName), PendingIntent.FLAG_IMMUTABLE))
                                }
                                // Every post uses id 886 with no tag, so a new post replaces the
                                // previous notification from this worker rather than stacking.
                                NotificationManagerCompat.from(Utils.getApp())
                                        .notify(null, 886, NotificationUtils.getNotification(NotificationUtils.ChannelConfig.DEFAULT_CHANNEL_CONFIG, notificationCompat))
                            }
                        } catch (ex: Exception) {
                        }
                        // The flag is written whether or not a notification was posted, so an
                        // entry with blank text or a failed post is not tried again that day.
                        val titleKey = it.title?.let { list -> NotificationTextUtils.join(list) } ?: ""
                        val day = Calendar.getInstance()
                        val dayStamp = day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR)
                        FlagStore.store.put("have_send_notification_${titleKey}_$dayStamp", true)
                    }

            return Result.success()
        } catch (ex: Exception) {
            return Result.success()
        }
    }
}
