package com.ralnoro.gameslime

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Base64
import androidx.lifecycle.v_2
import com.blankj.utilcode.util.c_2
import com.blankj.utilcode.util.k_2
import com.blankj.utilcode.util.n_2
import com.blankj.utilcode.util.o_2
import com.google.gson.Gson
import com.evtatra.ac.api.v2.SettingsDataV2
import app.config.AppConfigLoader
import app.api.SettingsCacheWriter
import app.api.SlimeGameApi
import app.api.XiApi
import api.launchSafely
import app.foreground.AppForegroundHandler
import app.init.SimpleInitSettingsAction
import util.KeyValueStore
import observer.ObserverAdapter
import flags.FlagStore
import vip.SlimeGameHelper
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import t1.m_2
import u1.d0_2

class App : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        var isAppVisible = false
        var onReadyCallback: (() -> Unit)? = null
        val launchFlagLiveData = v_2<Boolean>()
        /**
         * Read once when the companion initialises; later changes to launchFlagLiveData do not
         * reach it.
         */
        var launchFlag = launchFlagLiveData.value ?: false
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the settings block, which opens assets through k_2.a().
        k_2.b(this)
        val config = AppConfigLoader.config
        c_2.d.b = false

        SlimeGameApi.getInstance().let {
            // A cached settings string wins; data.dat is read only when it is empty. A null value
            // makes the !! below throw into the catch.
            val settingsJson = KeyValueStore.of("").getString("networkSettings3", "")
            try {
                val json =
                    if (settingsJson!!.isNotEmpty()) settingsJson
                    else {
                        k_2.a().assets.open("data.dat").use { open ->
                            val bytes = Base64.decode(open.readBytes(), Base64.DEFAULT)
                            if (bytes == null) {
                                null
                            } else {
                                try {
                                    String(bytes, charset(if (o_2.d("") || !Charset.isSupported("")) "UTF-8" else ""))
                                } catch (ex: UnsupportedEncodingException) {
                                    ex.printStackTrace()
                                    String(bytes)
                                }
                            }
                        }
                    }
                // Any failure while reading or parsing lands in the catch, so this block hands
                // over no settings.
                val model = Gson().fromJson(json, SettingsDataV2::class.java)
                SlimeGameApi.settingsLiveData.i(model)
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
        SlimeGameApi.settingsLiveData.d(ObserverAdapter(SettingsCacheWriter))

        launchSafely(SimpleInitSettingsAction(this, null))

        launchSafely {
            AppForegroundHandler.checkPostOfferError()
            SlimeGameHelper.getInstance().upDateUserIsVip()
        }
        launchSafely {
            val prefs = KeyValueStore.of("com.evtatra.ac")
            // isFirstLaunch defaults to true, so a fresh install reports first_launch and later
            // starts report launch. The flag is cleared only after the upload call returns, so if
            // that call throws, the next start reports first_launch again.
            if (!prefs.getBoolean("isFirstLaunch", true)) {
                XiApi.uploadInfo(mapOf("event_name" to "launch", "time" to XiApi.utcTimestamp()))
            } else {
                XiApi.uploadInfo(
                    mapOf(
                        "event_name" to "first_launch",
                        "time" to XiApi.utcTimestamp()
                    )
                )
                KeyValueStore.of("com.evtatra.ac").putBoolean("isFirstLaunch", false)
            }
        }

        FlagStore.setFlag("iapp_launch_count", true)
        // Stores the first launch time once; a missing or non-positive value counts as unset.
        if (FlagStore.store.prefs.getLong("launch_time", -1) <= 0)
            FlagStore.store.putLong(System.currentTimeMillis(), "launch_time")
        n_2.h.b.add(AppForegroundHandler)
        // A scheduling failure is logged and does not stop startup.
        try {
            val builder = m_2.a_2(TimeUnit.MINUTES)
            builder.c.add("ss")
            val repeatRequest = builder.a() as m_2
            d0_2.c(this@App).b(repeatRequest)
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
