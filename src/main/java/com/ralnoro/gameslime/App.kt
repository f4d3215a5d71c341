/*
 * Sets up process-wide services when the application starts: logging, an optional Facebook SDK,
 * cached or bundled network settings, startup tasks, launch bookkeeping and a periodic
 * notification job. onCreate runs these steps in order on the main thread. The settings model is
 * posted to SlimeGameApi.settingsLiveData, and an observer wrapping SettingsCacheWriter is
 * attached right after. The first-launch flag lives in SharedPreferences and the first launch time
 * in FlagStore, and NotificationWorker is enqueued to repeat every 15 minutes.
 */
package com.ralnoro.gameslime

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import androidx.work.Configuration
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.Utils
import com.facebook.FacebookSdk
import com.soltavel.toys.jkml.notification.NotificationWorker
import com.google.gson.Gson
import com.evtatra.ac.api.v2.SettingsDataV2
import app.config.AppConfigLoader
import app.api.SettingsCacheWriter
import app.api.SlimeGameApi
import app.api.XiApi
import app.api.launchSafely
import app.foreground.AppForegroundHandler
import app.init.SimpleInitSettingsAction
import observer.ObserverAdapter
import flags.FlagStore
import vip.SlimeGameHelper
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class App : Application(), Application.ActivityLifecycleCallbacks, Configuration.Provider {

    /** WorkManager starts on demand from this configuration, when onCreate schedules the notifications. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /**
     * Companion state is shared across the process. launchFlag copies launchFlagLiveData's value
     * once, when the companion initializes. The LiveData starts without a value, so launchFlag
     * starts false and does not follow later posts.
     */
    companion object {
        var isAppVisible = false
        var onReadyCallback: (() -> Unit)? = null
        val launchFlagLiveData = MutableLiveData<Boolean>()
        var launchFlag = launchFlagLiveData.value ?: false
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the settings block, which opens assets through Utils.getApp().
        Utils.init(this)
        val config = AppConfigLoader.config
        LogUtils.getConfig().setLogSwitch(false)
        // Facebook is set up only when a config exists and has an app id; the client token is
        // optional.
        if (config?.facebookAppId != null) {
            FacebookSdk.setApplicationId(config.facebookAppId)
            config.facebookClientToken?.let { FacebookSdk.setClientToken(it) }
            FacebookSdk.sdkInitialize(this)
        }

        SlimeGameApi.let {
            // A settings JSON cached in preferences wins; the bundled asset is read only when that
            // string is empty.
            val settingsJson = SPUtils.getInstance("").getString("networkSettings3", "")
            try {
                val json =
                    if (settingsJson!!.isNotEmpty()) settingsJson
                    else {
                        // The fallback asset holds Base64 text, which is decoded to bytes and then
                        // to a string.
                        Utils.getApp().assets.open("data.dat").use { open ->
                            val bytes = Base64.decode(open.readBytes(), Base64.DEFAULT)
                            if (bytes == null) {
                                null
                            } else {
                                try {
                                    String(bytes, charset(if (StringUtils.isSpace("") || !Charset.isSupported("")) "UTF-8" else ""))
                                } catch (ex: UnsupportedEncodingException) {
                                    ex.printStackTrace()
                                    String(bytes)
                                }
                            }
                        }
                    }
                // Gson returns null for a null json, so null is posted in that case.
                val model = Gson().fromJson(json, SettingsDataV2::class.java)
                SlimeGameApi.settingsLiveData.postValue(model)
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
        // postValue delivers on the main thread after onCreate returns, so this observer, added
        // later, still receives the value posted above.
        SlimeGameApi.settingsLiveData.observeForever(ObserverAdapter(SettingsCacheWriter))

        launchSafely { SimpleInitSettingsAction(this, this@App).run() }

        launchSafely {
            AppForegroundHandler.checkPostOfferError()
            SlimeGameHelper.upDateUserIsVip()
        }
        launchSafely {
            val prefs = SPUtils.getInstance("com.evtatra.ac")
            // A missing key reads as true, so the first start sends first_launch and every later
            // start sends launch.
            if (!prefs.getBoolean("isFirstLaunch", true)) {
                XiApi.uploadInfo(linkedMapOf("event_name" to "launch", "time" to XiApi.utcTimestamp()))
            } else {
                XiApi.uploadInfo(
                    linkedMapOf(
                        "event_name" to "first_launch",
                        "time" to XiApi.utcTimestamp()
                    )
                )
                // The flag is written only after uploadInfo returns, so an exception there leaves
                // it unset and the next start reports first_launch again.
                SPUtils.getInstance("com.evtatra.ac").put("isFirstLaunch", false)
            }
        }

        FlagStore.setFlag("iapp_launch_count", true)
        // A missing key reads as -1, so the time is stored only once, on the first start, and
        // later starts keep it.
        if (FlagStore.store.getLong("launch_time", -1) <= 0)
            FlagStore.store.put("launch_time", System.currentTimeMillis())
        AppUtils.registerAppStatusChangedListener(AppForegroundHandler)
        try {
            // Fifteen minutes is the shortest period WorkManager allows for periodic work.
            val builder = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES)
            builder.addTag("ss")
            val repeatRequest = builder.build()
            WorkManager.getInstance(this@App).enqueue(repeatRequest)
        } catch (ev: Throwable) {
            ev.printStackTrace()
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    var activeActivityCount = AtomicInteger(0)
}
