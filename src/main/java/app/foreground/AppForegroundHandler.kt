/*
 * Handles the app's foreground and background transitions. On entering the foreground it notifies
 * Unity, records counters, refreshes VIP status and retries purchases whose server verification
 * was saved as failed. On entering the background it may post a reminder notification, depending
 * on VIP status, a stored flag and cached server settings. pendingCount is shared between the
 * retry pass and its asynchronous callbacks, so only one retry batch runs at a time.
 */
package app.foreground

import android.app.Activity
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.android.billingclient.api.Purchase
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.IntentUtils
import com.blankj.utilcode.util.NotificationUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.dens.antistress.toys.R
import com.evtatra.ac.unity.UnityAPI
import app.api.SlimeGameApi
import vip.SlimeGameHelper
import com.blankj.utilcode.util.GsonUtils
import flags.FlagStore
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object AppForegroundHandler : Utils.OnAppStatusChangedListener {
    /**
     * Zero means no retry batch is running; otherwise it holds the number of retries still waiting
     * for a callback.
     */
    val pendingCount = AtomicInteger(0)

    override fun onForeground(activity: Activity?) {
        UnityAPI.notifyOnEnterForeground()
        FlagStore.recordCount("iapp_foreground_count", true)
        FlagStore.recordCount("app_foreground_count", false)
        // VIP refresh and the purchase retry run as separate coroutines, so neither delays the
        // other or the return to the UI.
        GlobalScope.launch {
            SlimeGameHelper.upDateUserIsVipV2()
        }
        GlobalScope.launch(Dispatchers.IO) {
            checkPostOfferError()
        }
    }

    override fun onBackground(activity: Activity?) {
        val showAwakeNotify = try {
            // Only non-VIP users who have not yet reached the main UI can get the reminder.
            if (!SlimeGameHelper.isVip && !FlagStore.store.getBoolean("fluid_is_enter_mainui", false)) {
                val settings = SlimeGameApi.getCachedSettings()
                // The reminder requires both an even sum of confirm codes and a matching strategy.
                // Codes 1 and 3 sum to 4 and pass, codes 1 and 2 sum to 3 and fail, and a null
                // list fails.
                settings?.confirm?.sumOf { it.code }?.takeIf { it % 2 == 0 } != null &&
                        settings.content?.client?.func?.notifyUserBackStrategy?.let { cond ->
                            FlagStore.matchesStrategy(cond)
                        } == true
            } else false
        } catch (e: Exception) {
            // Any error in reading the settings is treated as "do not notify".
            false
        }
        if (showAwakeNotify && activity != null) {
            try {
                val alertData = Utils.Consumer<NotificationCompat.Builder> {
                    it.setSmallIcon(R.drawable.ic_notification).setContentTitle(AppUtils.getAppName())
                        .setContentText("Your toys are waiting. Come back and play!").setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(activity, 0, IntentUtils.getLaunchAppIntent(activity.packageName), PendingIntent.FLAG_IMMUTABLE))
                }
                val note = NotificationUtils.getNotification(NotificationUtils.ChannelConfig.DEFAULT_CHANNEL_CONFIG, alertData)
                // A fixed id with a null tag means a new reminder replaces any earlier one instead
                // of stacking.
                NotificationManagerCompat.from(Utils.getApp()).notify(null, 223, note)
            } catch (_: Exception) {
            }
        }
    }

    suspend fun checkPostOfferError() {
        // Only the caller that moves the counter from 0 to 1 proceeds, so repeated foregrounds
        // cannot start overlapping batches.
        if (!pendingCount.compareAndSet(0, 1)) return
        val savedList = SPUtils.getInstance("p_error")
            .all.entries.map {
                try {
                    // Entries that fail to parse are dropped here but stay in storage.
                    GsonUtils.getGson().fromJson(it.value.toString(), PendingPurchase::class.java)
                } catch (e: Exception) {
                    null
                }
            }.filterNotNull()
        val total = savedList.size
        // With three saved entries the counter becomes 3, and each completed callback lowers it
        // until it reaches 0.
        pendingCount.compareAndSet(1, total)
        if (total == 0) return
        savedList.forEach { item ->
            try {
                SlimeGameHelper.getIapServerList(
                    item.productId,
                    item.token,
                    Purchase(item.json, item.signature),
                    false
                ) { isSuccess, isCanceled ->
                    val result = if (isSuccess) "1" else "0"
                    // Only verified purchases are removed, so failed ones are retried on a later
                    // foreground.
                    if (isSuccess) SPUtils.getInstance("p_error").remove(item.time.toString())
                    if (isCanceled) UnityAPI.notifyPurchaseResult("cancel")
                    else UnityAPI.notifyPurchaseResult(result)
                    UnityAPI.notifyUnityVipChange(isSuccess)
                    pendingCount.decrementAndGet()
                }
            } catch (e: Exception) {
                // A call that throws gets no callback, so it is counted down here instead.
                pendingCount.decrementAndGet()
            }
        }
    }
}
