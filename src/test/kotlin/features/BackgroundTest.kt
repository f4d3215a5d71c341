/*
 * Robolectric tests of background behaviour, run on ServerHost, with Host.unity listing the
 * messages sent to Unity under a name. The first test drives the Unity activity through foreground
 * and background and checks the counters and notification 223. The second runs NotificationWorker
 * directly with hand-built WorkerParameters to check the permission, hour and once-per-day rules
 * for notification 886.
 */
package features

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.Data
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import com.evtatra.ac.UnityContainerActivity
import com.evtatra.ac.unity.UnityAPI
import com.soltavel.toys.jkml.notification.NotificationWorker
import flags.FlagStore
import host.Host
import host.ServerHost
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vip.SlimeGameHelper

@RunWith(RobolectricTestRunner::class)
class BackgroundTest : ServerHost() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the notification manager, used to look up posted notifications by tag and id.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun foregroundTellsUnityAndBackgroundPostsComeBackNotificationOnlyWhenMet() {
        // Unity counts as launched, so calls reach it at once instead of being queued.
        UnityAPI.unityProcessLaunched = true
        // Main UI not yet entered and a non-VIP user: the state in which backgrounding is expected
        // to post notification 223.
        FlagStore.store.put("fluid_is_enter_mainui", false)
        SlimeGameHelper.isVip = false
        val first = Robolectric.buildActivity(UnityContainerActivity::class.java).setup()
        // Waits until Unity has the foreground message and startDone holds. After that, each
        // foreground counter must be exactly 1.
        Host.runUntil { Host.unity("OnEnterForeground").isNotEmpty() && startDone() }
        assertEquals(1, FlagStore.store.getInt("iapp_foreground_count"))
        assertEquals(1, FlagStore.store.getInt("app_foreground_count"))
        // Set again so the background step below sees a non-VIP user, whatever the start flow set.
        SlimeGameHelper.isVip = false
        first.pause().stop()
        assertNotNull(notifications.getNotification(null, 223))
        // Cleared so the later null check can only see a new post.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        first.start().resume()
        // Resuming sends a second foreground message.
        assertEquals(2, Host.unity("OnEnterForeground").size)
        // Once the main UI has been entered, going to background must post nothing.
        UnityAPI.callEnterMainUI("")
        first.pause().stop()
        assertNull(notifications.getNotification(null, 223))
    }

    private fun runWorker(): ListenableWorker.Result {
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        // WorkerParameters are built by hand, tagged "ss", with progress and foreground updaters
        // that return unfinished futures, so doWork can be called without WorkManager scheduling
        // it.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, listOf("ss"), WorkerParameters.RuntimeExtras(), 0, 0,
            workManager.configuration.executor, workManager.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
        // The default factory creates the worker by its class name.
        val worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, NotificationWorker::class.java.name, params)
        return (worker as NotificationWorker).doWork()
    }

    @Test
    fun localNotificationIsPostedOncePerDayAtItsHourWithPermission() {
        // The app must already have scheduled work tagged "ss".
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("ss").get().isNotEmpty())
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Shifts the default zone so the local hour is 9. Example: at 14 UTC the offset is (9-14)
        // h = -5 h, giving a local hour of 9.
        TimeZone.setDefault(SimpleTimeZone((9 - utcHour) * 3_600_000, "nine"))
        // Without notification permission the worker still succeeds but posts nothing.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertNull(notifications.getNotification(null, 886))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val posted = notifications.getNotification(null, 886)!!
        val pair = posted.extras.getString(Notification.EXTRA_TITLE) to posted.extras.getString(Notification.EXTRA_TEXT)
        // With permission, the notification must carry one of these two title and text pairs.
        assertTrue(pair in listOf("Time to play!" to "Squish a slime and relax.", "Your slimes miss you" to "Come back and stretch some slime."))
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // A second run on the same day posts nothing, even though the first notification was
        // cleared.
        runWorker()
        assertNull(notifications.getNotification(null, 886))
    }
}
