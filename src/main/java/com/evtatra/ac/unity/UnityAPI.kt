/*
 * Bridges the Unity game and Android. Unity calls the static call* and onCall* entry points to
 * buy, show reward ads, log events, share, save videos, rate, vibrate and pick photos. The notify*
 * and send* methods answer through UnitySendMessage to the "MainCanvas" object. Until callLanch
 * reports that Unity is up, every one of them except sendVideoCancel passes through a run* wrapper
 * that stores the call in PendingUnityCalls under its UnityCallKind; callLanch then sets
 * unityProcessLaunched, runs the stored calls and clears them. Offers, the feedback address and
 * the VIP strategy come from SlimeGameApi's cached settings.
 */
package com.evtatra.ac.unity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import a0.ReviewCompleteListener
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.IntentUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.constant.PermissionConstants
import android.widget.Toast
import com.google.errorprone.annotations.Keep
import com.google.gson.Gson
import com.evtatra.ac.UnityContainerActivity
import com.evtatra.ac.api.v2.SettingsDataV2
import com.unity3d.player.UnityPlayer
import app.config.AppConfigLoader
import app.config.hideSplash
import k4.AdLoader
import kotlinx.coroutines.launch
import l4.SimpleRewardVideoAdCallback
import app.api.Analytics
import app.api.SlimeGameApi
import q4.EventListener
import flags.FlagStore
import s4.InAppReview
import t4.PendingUnityCalls
import t4.UnityCallKind
import u4.EventLogger
import app.device.PictureState
import app.device.SaveVideoFile
import app.device.ensureSubjectNotNull
import vip.IapHelper
import vip.SubscribeAction
import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * Unity能调的函数都放在这里, 无论硬件无论接口都在这里传
 * */

@Keep
object UnityAPI {
    private val TAG = this::class.java.simpleName + ""
    /**
     * Only callLanch in this object sets this to true. Every run* wrapper reads it to choose
     * between sending to Unity at once and queueing in PendingUnityCalls.
     */
    var unityProcessLaunched = false
    /**
     * Serializes the settings content that is sent with OnSettingChange.
     */
    private val gson = Gson()
    /**
     * Runs on first access of the object and hooks FlagStore events back to Unity. For each
     * vipAllowedStrategy entry whose items map has the event name as a key, one OnCheckCloseDelay
     * is sent, so two matching entries send it twice. With no cached settings nothing is sent.
     */
    init {
        FlagStore.eventListener = object : EventListener {
            override fun onEvent(eventName: String) {
                val content = SlimeGameApi.getCachedSettings()?.content
                val vipAllowedStrategy = content?.client?.func?.vipAllowedStrategy
                vipAllowedStrategy?.forEach {
                    if (it.items?.containsKey(eventName) == true) {
                        notifyOnCheckCloseDelay()
                    }
                }
            }
        }
    }
    /**
     * Unity passes an offer key. The purchase starts only when the cached common offerMap holds
     * that key with kind "vip", way "iap", and both an iap price and a productId; in every other
     * case the purchase is reported as a plain failure.
     */
    @JvmStatic
    fun callPurchase(unityParams: String) {
        this.ensureSubjectNotNull()
        FlagStore.setFlag("click_purchase_count", false)
        FlagStore.setFlag("iclick_purchase_count", true)

        val activity = ActivityUtils.getTopActivity()
        val common = SlimeGameApi.getCachedSettings()?.content?.common
        // price, product id and free days of the offer, if it is a vip offer sold via iap
        val purchaseInfo = if (common == null) {
            null
        } else {
            val offer = common.offerMap?.get(unityParams)
            var price: String? = null
            var productId: String? = null
            if (offer != null && offer.kind == "vip" && offer.way == "iap") {
                price = offer.iap?.price
                productId = offer.iap?.productId
            }
            // The Triple exists whenever common exists, even when the key is missing. In that case
            // price and productId stay null, so the check below fails. For example, an offer with
            // way "subs" leaves price null and ends in the failure path.
            Triple(price, productId, offer?.freeDays)
        }
        val price = purchaseInfo?.first
        val productId = purchaseInfo?.second
        if (purchaseInfo != null && price != null && productId != null) {
            val freeDays = purchaseInfo.third
            Analytics.log("subscribeInternal", "$unityParams \n  $price \n  $productId")
            val action = SubscribeAction(activity, freeDays, productId, unityParams, price, PurchaseResultCallback)
            // A ready client clears any earlier pending action and runs this one at once with
            // true.
            if (IapHelper.billingClient?.isReady() == true) {
                IapHelper.pendingCallback = null
                action.invoke(true)
            } else {
                // run the purchase once the billing client is connected
                IapHelper.pendingCallback = action
                // pendingCallback is stored before the connection is started, so it is already in
                // place when IapHelper's connection completes.
                IapHelper.createBillingClient()
                IapHelper.startConnection()
            }
            return
        }
        // Sends "0" rather than "cancel" to Unity and reports VIP as false.
        PurchaseResultCallback(false, false)
    }

    @JvmStatic
    fun notifyPurchaseResult(param: String) {
        this.ensureSubjectNotNull()
        runPurchaseResult {
            UnityPlayer.UnitySendMessage("MainCanvas", "OnPurchaseCallBack", param)
        }
    }

    /**
     * Falls back to an empty string when the config or the field is null, so Unity always receives
     * a non-null string.
     */
    @JvmStatic
    fun onCallTermsOfServiceUrl(): String {
        return AppConfigLoader.config?.termsOfUse?:""
    }

    @JvmStatic
    fun onCallPrivacyPolicyUrl(): String {
        return AppConfigLoader.config?.privacyPolicy?:""
    }

    /**
     * If AdLoader is not ready, onNotReady runs directly, and only the "reward" parameter gets the
     * cancel tip; any other parameter gets no reply. When the ad is ready, it is shown on the main
     * thread, and its result goes to notifyOnPlayRewardAdsSuccess.
     */
    @JvmStatic
    fun callPlayVideoAds(unityParams: String) {
        this.ensureSubjectNotNull()
        val rewardedAdCallback = 
            object : SimpleRewardVideoAdCallback {
                override fun onResult(isSuccess: Boolean) {
                    notifyOnPlayRewardAdsSuccess(isSuccess)
                }

                override fun onNotReady() {
                    if (unityParams == "reward") {
                        // sendVideoCancel bypasses the launch queue, so this tip goes straight to
                        // Unity.
                        sendVideoCancel(ERROR_MESSAGE_RV_AD_FAILED_TO_LOAD)
                    }
                }
            }

        if (!AdLoader.isReady) {
            rewardedAdCallback.onNotReady()
        } else {
            ThreadUtils.runOnUiThread { AdLoader.showRewardAd(rewardedAdCallback) }
        }
    }

    /**
     * A failed or skipped ad sends nothing. Only success sends "1", and that message is queued
     * until launch.
     */
    @JvmStatic
    fun notifyOnPlayRewardAdsSuccess(isSuccess: Boolean) {
        if (isSuccess) {
            this.ensureSubjectNotNull()
            runPlayRewardAdsSuccess {
                UnityPlayer.UnitySendMessage("MainCanvas", "OnPlayRewardAdsSuccess", "1")
            }
        }
    }

    /**
     * The param is ignored. Unity gets the app's version name.
     */
    @JvmStatic
    fun onCallPayVersion(param: String): String {
        this.ensureSubjectNotNull()
        return AppUtils.getAppVersionName()
    }

    @JvmStatic
    fun notifyCancelPictureImg() {
        this.ensureSubjectNotNull()
        runCancelPictureImg {
            UnityPlayer.UnitySendMessage("MainCanvas", "CancelPictureImg", "")
        }
    }

    /**
     * Expects JSON such as {"event_name":"x","event_param":{"level":3}}. The text is parsed twice:
     * once into a string map for a log line, and once into a Bundle that goes to EventLogger.
     * Values go through toString after Gson parses them, so the number 3 arrives as "3.0". A
     * missing event_name becomes the string "null", and a missing event_param makes the non-null
     * cast throw.
     */
    @JvmStatic
    fun callLogFuncEvent(json: String?) {
        this.ensureSubjectNotNull()
        if (json.isNullOrBlank()) {
            return
        }
        val applicationContext: Context = Utils.getApp().applicationContext
        GsonUtils.getGson().run {
            val map = this.fromJson(json, MutableMap::class.java)
            val event_name = map["event_name"].toString()
            val event_param = map["event_param"].let {
                it as Map<*, *>
                mutableMapOf<String, String>().apply {
                    for (entry in it) {
                        this[entry.key.toString()] = entry.value.toString()
                    }
                }
            }
            Analytics.log("upLoadUmeng","event_name: ${event_name} ${event_param}")
        }

        GsonUtils.getGson().run {
            val bundle = Bundle()
            val map = this.fromJson(json, MutableMap::class.java)
            val event_name = map["event_name"].toString()
            val event_param = map["event_param"].let {
                it as Map<*, *>
                for (entry in it) {
                    bundle.putString(entry.key.toString(), entry.value.toString())
                }
                bundle
            }
            Analytics.log("upLoadFacebookDot","event_name: ${event_name} bundle: $bundle")
            EventLogger.logger.logEvent(event_name, bundle)
        }
    }

    /**
     * Opens this app's system details settings page. The argument is ignored, and any failure is
     * swallowed.
     */
    @JvmStatic
    fun callGoSetting(str: String) {
        try {
            val intent = IntentUtils.getLaunchAppDetailsSettingsIntent(Utils.getApp().packageName, false)
            ActivityUtils.getTopActivity().startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Sends "1" or "0", queued until launch.
     */
    @JvmStatic
    fun notifyMakeLivePhotoResult(result: Boolean) {
        this.ensureSubjectNotNull()
        runMakeLivePhotoResult{
            UnityPlayer.UnitySendMessage("MainCanvas", "MakeLivePhotoResult", if (result) "1" else "0")
        }
    }

    /**
     * The string is passed through unchanged. The default is empty.
     */
    @JvmStatic
    fun notifyUnityVipPanel(s: String? = "") {
        this.ensureSubjectNotNull()
        runUnityVipPanel{
            UnityPlayer.UnitySendMessage("MainCanvas", "OnOpenVipPanel", s)
        }
    }

    @JvmStatic
    fun notifyUnityVipChange(isVip: Boolean) {
        this.ensureSubjectNotNull()
        runUnityVipChange {
            UnityPlayer.UnitySendMessage("MainCanvas", "OnVipChange", if (isVip) "1" else "0")
        }
    }

    /**
     * Only stores the entered-main-UI flag in FlagStore's preferences. The argument is ignored.
     */
    @JvmStatic
    fun callEnterMainUI(str: String) {
        FlagStore.prefs.put("fluid_is_enter_mainui", true)
    }

    /**
     * Null settings send and queue nothing. The content is serialized inside the lambda, so a
     * queued call builds its JSON from the captured settings object when it is replayed.
     */
    @JvmStatic
    fun notifySettingRefresh(settingsData: SettingsDataV2?) {
        this.ensureSubjectNotNull()
        settingsData ?: return
        runSettingRefresh {
            UnityPlayer.UnitySendMessage("MainCanvas", "OnSettingChange", gson.toJson(settingsData.content))
            this.ensureSubjectNotNull()
        }
    }

    /**
     * Sends the same OnSettingChange message but queues under its own AF kind, so it is held apart
     * from notifySettingRefresh in the pending calls.
     */
    @JvmStatic
    fun notifyAFSettingRefresh(settingsData: SettingsDataV2?) {
        this.ensureSubjectNotNull()
        settingsData ?: return
        runAFSettingRefresh {
            UnityPlayer.UnitySendMessage("MainCanvas", "OnSettingChange", gson.toJson(settingsData.content))
            this.ensureSubjectNotNull()
        }
    }

    @JvmStatic
    fun notifyOpenPermissionaAlert() {
        this.ensureSubjectNotNull()
        runOpenPermissionAlert {
            UnityPlayer.UnitySendMessage("MainCanvas", "OpenPermissionaAlert", "")
        }
    }

    /**
     * The price payload goes to Unity as given, queued until launch.
     */
    @JvmStatic
    fun sendLocalSkuPriceRefresh(param: String?) {
        this.ensureSubjectNotNull()
        runLocalSkuPriceRefresh {
            UnityPlayer.UnitySendMessage("MainCanvas", "OnLocalSkuPriceCallBack", param)
        }
    }

    /**
     * Unlike the notify* methods, this sends at once even before Unity has launched.
     */
    @JvmStatic
    fun sendVideoCancel(param: String) {
        this.ensureSubjectNotNull()
        UnityPlayer.UnitySendMessage("MainCanvas", "OnShowCancelTips", param)
    }

    /**
     * Unity calls this when it starts. The splash is hidden in a coroutine only when the top
     * activity is UnityContainerActivity. The flag is set before the queued calls are replayed, so
     * any notify fired during replay sends directly instead of adding to the collection being
     * iterated. Each stored call runs once, and then the queue is cleared.
     */
    @JvmStatic
    fun callLanch(unityParams: String) {
        this.ensureSubjectNotNull()
        unityProcessLaunched = true
        (ActivityUtils.getTopActivity() as? UnityContainerActivity)?.run { this.lifecycleScope.launch() {
            hideSplash(this@run)
        } }
        PendingUnityCalls.calls.takeIf { it.isNotEmpty() }?.run {
            for (value in values) {
                value.run()
            }
            clear()
        }
    }

    /**
     * Levels "0" to "8" map to a duration in ms and an amplitude. Levels 0 to 3 are fixed; levels
     * 4 to 8 scale by intensity/100. A non-numeric intensity counts as 50, but the default "1"
     * gives a rate of 0.01. For example, level "6" with intensity "80" gives 10 ms at 204. Unknown
     * levels return without vibrating.
     */
    @JvmStatic
    fun onVibratorIos(unityParams: String, intensityStr: String = "1") {
        this.ensureSubjectNotNull()
        val rate = (intensityStr.toIntOrNull() ?: 50) / 100f
        val (time, amplitude) = when (unityParams) {
            "0" -> 1L to  5L
            "1" -> 2L to  20L
            "2" -> 3L to  50L
            "3" -> 4L to  90L
            "4" -> 6L to  (130f * rate).toLong()
            "5" -> 8L to  (200f * rate).toLong()
            "6" -> 10L to (255f * rate).toLong()
            "7" -> 5L to  (30f * rate).toLong()
            "8" -> 8L to  (160f * rate).toLong()
            else -> return
        }
        (Utils.getApp().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            .vibrate(
                VibrationEffect.createOneShot(
                    time,
                    amplitude.toInt().coerceIn(1, 255)
                )
            )
            
    }

    /**
     * "1" uses the in-app review flow: a cached reviewInfo launches the flow at once, and
     * otherwise one is requested first with a ReviewCompleteListener. Any other value opens the
     * store page through rateUs.
     */
    @JvmStatic
    fun onCallRateApp(unityParams: String) {
        this.ensureSubjectNotNull()
        if (unityParams == "1") {
            val reviewManager = InAppReview.reviewManager
            val activity = ActivityUtils.getTopActivity()
            val reviewInfo = InAppReview.reviewInfo
            if (reviewInfo == null) {
                reviewManager.value.requestReviewFlow().addOnCompleteListener(ReviewCompleteListener(activity))
            } else {
                val flow = reviewManager.value.launchReviewFlow(activity, reviewInfo)
                InAppReview.handle(flow)
            }
        } else {
            rateUs()
        }
    }

    /**
     * The address is the cached settings' feedbackEmail, else the config's contactus, else empty.
     * It opens a mailto SENDTO intent, and failures such as no mail app are caught.
     */
    @JvmStatic
    fun onCallContactUs(unityParams: String) {
        this.ensureSubjectNotNull()
        try {
            val settings = SlimeGameApi.getCachedSettings()
            val feedbackEmail = settings
                ?.content
                ?.client
                ?.func
                ?.feedbackEmail
                ?: AppConfigLoader.config?.contactus ?: ""
            val uri = Uri.parse("mailto:" + feedbackEmail)
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            ActivityUtils.getTopActivity().startActivity(intent)
        } catch (e: java.lang.Exception) {
            this.ensureSubjectNotNull()
        }
    }
    /**
     * Shares plain text made of the app name and a store details link for this package, through a
     * system chooser.
     */
    @JvmStatic
    fun onCallShareUs(unityParams: String) {
        this.ensureSubjectNotNull()
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("text/plain")
            intent.putExtra(
                Intent.EXTRA_TEXT, AppUtils.getAppName()
                        + " - https://play.google.com/store/apps/details?id=" + Utils.getApp().getPackageName()
            )
            ActivityUtils.getTopActivity().startActivity(Intent.createChooser(intent, null))
        } catch (e: Exception) {
            this.ensureSubjectNotNull()
        }
    }

    /**
     * Saves a video file into the gallery; no result is reported back to Unity. If the write
     * permission is not granted, it asks Unity to show its permission alert and stops. Below Q the
     * copy is left to SaveVideoFile; from Q on it writes directly through MediaStore.
     */
    @JvmStatic
    fun callSaveVideo(videoPath: String) {
        this.ensureSubjectNotNull()
        // Granted only when the permission is declared in the manifest and granted.
        val isGranted = PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!isGranted) {
            notifyOpenPermissionaAlert()
            return
        }
        
        val application = Utils.getApp()
        val packageName = Utils.getApp().packageName
        val fileName = FileUtils.getFileName(videoPath)

        when {
            // Below Android Q, SaveVideoFile runs once the storage permissions are granted;
            // utilcode asks for the denied ones through UtilsTransActivity first.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                // request the storage permission group, the callback saves the file
                PermissionUtils.permission(PermissionConstants.STORAGE).callback(SaveVideoFile(
                    application,
                    packageName,
                    fileName,
                    videoPath
                )).request()
            }

            else -> {
                var fos: OutputStream? = null
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, FileUtils.getFileName(videoPath)) //文件名
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")   //文件格式

                // Uses the external volume when storage is mounted, otherwise the internal one.
                var uri: Uri? = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                    // Save in public storage
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    // Save in private storage
                    MediaStore.Video.Media.INTERNAL_CONTENT_URI
                }
                val relativePath = Environment.DIRECTORY_DCIM + "/" + packageName
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                // IS_PENDING = 1 keeps the new item hidden from other apps until it is set back to
                // 0 after the write.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
                // If insert returns null, nothing is written and the method ends silently. The
                // whole source file is read into memory and written in one call.
                uri = application.contentResolver.insert(uri!!, contentValues)

                if (uri != null) {
                    try {
                        fos = application.contentResolver.openOutputStream(uri)
                        fos?.write(FileIOUtils.readFile2BytesByStream(videoPath))

                        // 清空原有数据
                        contentValues.clear()

                        // 表示保存完成了
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        application.contentResolver.update(uri, contentValues, null, null)
                    } catch (e: Exception) {
                        // Removes the pending row so a half-written entry does not stay in the
                        // gallery.
                        application.contentResolver.delete(uri, null, null)
                        e.printStackTrace()
                    } finally {
                        try {
                            fos?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }



    @JvmStatic
    fun callMakeLivePhoto(videoPath: String) {
    }

    /**
     * Works only when the top activity is UnityContainerActivity; otherwise it does nothing. The
     * target path photo_<millis>.jpg under picture/big is stored in PictureState before the picker
     * opens. The picked image comes back to that activity's onActivityResult with request code
     * 2224.
     */
    @JvmStatic
    fun callOpenAlbum(unityParams: String) {
        val activity = ActivityUtils.getTopActivity()
        when (activity) {
            is UnityContainerActivity -> {
                PictureState.apply {
                    path = activity.getExternalFilesDir("picture")?.absolutePath + File.separator + "big" + File.separator + "photo_" + System.currentTimeMillis() + ".jpg"
                }
                val openImageIntent = Intent(Intent.ACTION_PICK, null)
                openImageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                activity.startActivityForResult(openImageIntent, 2224)
            }

            else -> {}
        }
    }

    /**
     * The image address goes to Unity as given, queued until launch.
     */
    @JvmStatic
    fun notifyLoadPictureImg(addr: String) {
        this.ensureSubjectNotNull()
        runLoadPictureImg {
            UnityPlayer.UnitySendMessage("MainCanvas", "LoadPictureImg", addr)
        }
    }

    /**
     * The sku is read from the "subStatus" preferences. An empty sku shows a "not subscribed"
     * toast. Otherwise it opens the store's subscription page for that sku and package, and shows
     * a toast if no app can open it. Toasts are posted to the main thread.
     */
    @JvmStatic
    fun onCallCancelSubscription() {
        val myContext: Context = ActivityUtils.getTopActivity()
        val sku = SPUtils.getInstance("subStatus").getString("sku", "")
        if (sku.length > 0) {
            try {
                myContext.startActivity(
                    Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/account/subscriptions?sku=$sku&package=" + myContext.getPackageName())
                    )
                )
            } catch (e: ActivityNotFoundException) {
                val msg = "Cant open the browser"
                ThreadUtils.runOnUiThread { Toast.makeText(Utils.getApp(), msg, Toast.LENGTH_SHORT).show() }
                e.printStackTrace()
            }
        } else {
            val msg = "You are not subscribed to this service."
            ThreadUtils.runOnUiThread { Toast.makeText(Utils.getApp(), msg, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * A no-argument overload with the same address lookup as the one-argument version. It also
     * sets the app name as the subject and opens a chooser, and failures are swallowed.
     */
    @JvmStatic
    fun onCallContactUs() {
        val feedbackEmail = SlimeGameApi.getCachedSettings()
            ?.content
            ?.client
            ?.func
            ?.feedbackEmail
            ?: AppConfigLoader.config?.contactus ?: ""
        val myContext: Context = ActivityUtils.getTopActivity()
        try {
            val baseUri = "mailto:"
            val emailUri = baseUri + feedbackEmail
            val uri = Uri.parse(emailUri)
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = uri
            val subject = AppUtils.getAppName()
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            myContext.startActivity(Intent.createChooser(intent, "Choose Email Client"))
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Returns "1" only when cached settings hold a vipAllowedStrategy and FlagStore.isVipAllowed
     * accepts it. Missing settings or strategy give "0". The param is ignored.
     */
    @JvmStatic
    fun onCallIsMeetStrategy(param: String): String {
        this.ensureSubjectNotNull()
        val settings = SlimeGameApi.getCachedSettings() ?: return "0"
        val vipAllowedStrategy = settings.content
            ?.client
            ?.func
            ?.vipAllowedStrategy
        return if (vipAllowedStrategy != null && vipAllowedStrategy.let { FlagStore.isVipAllowed(it) }) "1" else "0"
    }

    @JvmStatic
    fun notifyUnityChangeUI(param: String) {
        this.ensureSubjectNotNull()
        runUnityChangeUi {
            UnityPlayer.UnitySendMessage("MainCanvas", "OnNormalFlagChange", param)
        }
    }

    /**
     * Also fired from the FlagStore listener set up in init.
     */
    @JvmStatic
    fun notifyOnCheckCloseDelay() {
        this.ensureSubjectNotNull()
        runOnCheckCloseDelay {
            UnityPlayer.UnitySendMessage("MainCanvas", "OnCheckCloseDelay", "")
        }
    }

    @JvmStatic
    fun notifyOnEnterForeground() {
        this.ensureSubjectNotNull()
        runOnEnterForeground {
            UnityPlayer.UnitySendMessage("MainCanvas", "OnEnterForeground", "")
        }
    }

    /**
     * Checks that the fixed target package is installed and enabled; a missing package counts as
     * not enabled and falls back to onCallShareUs. Otherwise it builds a video share intent aimed
     * at that package, using utilcode's FileProvider authority, and grants read access to the URI.
     */
    @JvmStatic
    fun onCallShareFacebook(unityParams: String) {
        val myContext: Context = ActivityUtils.getTopActivity()
        val defaultCall = { onCallShareUs(unityParams) }
        try {
            val isBlankPackage = StringUtils.isSpace("com.facebook.katana")
            val isAppEnabled = !isBlankPackage && try {
                Utils.getApp().getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
            if (!isAppEnabled) {
                //调用其它分享
                defaultCall()
                return
            }

            //构造分享消息
            val share = Intent(Intent.ACTION_SEND)
            share.setType("video/*")
            val file = File("com.facebook.katana")
            val fileUri = FileProvider.getUriForFile(
                myContext,
                myContext.getPackageName() + ".utilcode.fileprovider", file
            )
            val text = "share"
            share.putExtra(Intent.EXTRA_TEXT, text)
            share.putExtra(Intent.EXTRA_STREAM, fileUri)
            share.setPackage("com.facebook.katana")
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            //开始分享
            myContext.startActivity(Intent.createChooser(share, "Share to"))
        } catch (e: java.lang.Exception) {
            // Any failure shows its message as a long toast, with "toast null" or "toast nothing"
            // when the message is missing or empty.
            val message = e.message
            val toastMsg = when {
                message == null -> "toast null"
                message.isEmpty() -> "toast nothing"
                else -> message
            }
            ThreadUtils.runOnUiThread { Toast.makeText(Utils.getApp(), toastMsg, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * The same flow as onCallShareFacebook with a different package, and no text extra.
     */
    @JvmStatic
    fun onCallShareIns(unityParams: String) {
        val myContext: Context = ActivityUtils.getTopActivity()
        val defaultCall = { onCallShareUs(unityParams) }
        try {
            val isBlankPackage = StringUtils.isSpace("com.instagram.android")
            val isAppEnabled = !isBlankPackage && try {
                Utils.getApp().getPackageManager().getApplicationInfo("com.instagram.android", 0).enabled
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
            if (!isAppEnabled) {
                //调用其它分享
                defaultCall()
                return
            }

            //构造分享消息
            val share = Intent(Intent.ACTION_SEND)
            share.setType("video/*")
            val file = File("com.instagram.android")
            val fileUri = FileProvider.getUriForFile(
                myContext,
                myContext.getPackageName() + ".utilcode.fileprovider", file
            )
            share.putExtra(Intent.EXTRA_STREAM, fileUri)
            share.setPackage("com.instagram.android")
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            //开始分享
            myContext.startActivity(Intent.createChooser(share, "Share to"))
        } catch (e: java.lang.Exception) {
            val message = e.message
            val toastMsg = when {
                message == null -> "toast null"
                message.isEmpty() -> "toast nothing"
                else -> message
            }
            ThreadUtils.runOnUiThread { Toast.makeText(Utils.getApp(), toastMsg, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Every run* wrapper follows this pattern and differs only in its UnityCallKind. If Unity has
     * launched, the message is sent now; otherwise the lambda is wrapped in a Runnable and stored,
     * to be replayed by callLanch.
     */
    private fun runUnityChangeUi(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_CHANG_EUI, Runnable { run() })
        }
    }

    private fun runLoadPictureImg(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_LOADPICTUREIMG, Runnable { run() })
        }
    }

    private fun runSettingRefresh(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_SETTING_REFRESH, Runnable { run() })
        }
    }

    private fun runPlayRewardAdsSuccess(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_ONPLAYREWARDADSSUCCESS, Runnable { run() })
        }
    }

    private fun runLocalSkuPriceRefresh(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_LOCAL_PRICE, Runnable { run() })
        }
    }

    private fun runOnEnterForeground(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_ONENTERFOREGROUND, Runnable { run() })
        }
    }

    /**
     * Holds "1", "0" or "cancel" for the purchase until Unity is up.
     */
    private fun runPurchaseResult(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_PURCHASE_RESULT, Runnable { run() })
        }
    }

    private fun runUnityVipChange(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_VIP_CHANGE, Runnable { run() })
        }
    }

    private fun runOnCheckCloseDelay(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_ONCHECKCLOSEDELAY, Runnable { run() })
        }
    }

    /**
     * Uses a different kind from runSettingRefresh even though both send OnSettingChange.
     */
    private fun runAFSettingRefresh(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_AF_SETTING_REFRESH, Runnable { run() })
        }
    }

    private fun runUnityVipPanel(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_OPEN_VIP_PANEL, Runnable { run() })
        }
    }

    private fun runMakeLivePhotoResult(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_MAKELIVEPHOTORESULT, Runnable { run() })
        }
    }

    private fun runOpenPermissionAlert(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_OPENPERMISSIONAALERT, Runnable { run() })
        }
    }

    private fun runCancelPictureImg(run: () -> Unit) {
        if (unityProcessLaunched) {
            run()
        } else {
            PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_CANCELPICTUREIMG, Runnable { run() })
        }
    }

    /**
     * First targets the Play Store app's package with the web details URL. If that throws, for
     * example because no activity matches, it retries with a market: URI and
     * FLAG_ACTIVITY_NEW_TASK. A second failure is only printed.
     */
    private fun rateUs() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val packageName = Utils.getApp().packageName
            val uri: Uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName.trim())
            intent.data = uri
            intent.setPackage("com.android.vending")
            ActivityUtils.getTopActivity()?.startActivity(intent)
        } catch (anfe: Exception) {
            try {
                val packageName = Utils.getApp().packageName
                val uri: Uri = Uri.parse("market://details?id=" + packageName.trim())
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ActivityUtils.getTopActivity()?.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The tip text that callPlayVideoAds sends when a "reward" ad is not ready.
     */
    const val ERROR_MESSAGE_RV_AD_FAILED_TO_LOAD = "Video not ready"
}
