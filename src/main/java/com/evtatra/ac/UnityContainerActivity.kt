/*
 * Hosts a Unity player inside an Android activity and bridges the platform to it. Input events,
 * configuration, focus, memory and lifecycle callbacks are passed on to the player, with pause and
 * resume timing set by the multi-window setting. Picture-picker results are turned into Unity
 * notifications. onCreate reconnects the IapHelper billing client when it is missing or not ready,
 * and onDestroy closes that client's connection and clears it. onDestroy also stops the settings
 * observer registered in onCreate.
 */
package com.evtatra.ac

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.api.SlimeGameApi
import base.BaseActivity
import billing.BillingLogFactory
import app.api.Analytics
import app.device.PictureState
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.Utils
import com.evtatra.ac.unity.UnityAPI
import com.google.android.gms.internal.play_billing.zzb
import com.unity3d.player.IUnityPlayerLifecycleEvents
import com.unity3d.player.MultiWindowSupport
import com.unity3d.player.UnityPlayer
import databinding.UnityContainerLayoutBinding
import kotlinx.coroutines.launch
import observer.SettingsObserver
import t4.PendingUnityCalls
import vip.IapHelper
import java.io.File
import java.io.InputStream

class UnityContainerActivity : BaseActivity(), IUnityPlayerLifecycleEvents {
    /**
     * Overlay root from the view binding, assigned in onCreate and stacked above the Unity view.
     */
    lateinit var layout: FrameLayout
    private lateinit var viewBinding: UnityContainerLayoutBinding
    /**
     * Created in onCreate; the input and pause/resume handlers use it with !!, so they expect
     * onCreate to have run first.
     */
    private var unityPlayer: UnityPlayer? = null
    private val settingsObserver = SettingsObserver(this)
    /**
     * Registered as a field initializer, which meets the rule that launchers are registered before
     * the activity starts; the result is only logged.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        Analytics.log("UnityContainerActivity", "POST_NOTIFICATIONS granted: $granted")
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // ACTION_MULTIPLE events go straight to Unity; all other key events go through super,
        // which routes them to onKeyDown and onKeyUp below.
        if (event.action == KeyEvent.ACTION_MULTIPLE) return unityPlayer!!.injectEvent(event)
        return super.dispatchKeyEvent(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Skips a null path, so nothing reaches Unity when PictureState.path is unset; Unity calls
        // are posted to the UI thread.
        val notifyPicture: (url: String?) -> Unit = { url ->
            if (url != null) {
                runOnUiThread { UnityAPI.notifyLoadPictureImg(url) }
            }
        }
        val notifyCancel: () -> Unit = {
            runOnUiThread { UnityAPI.notifyCancelPictureImg() }
        }
        // Only RESULT_OK and RESULT_CANCELED are handled; other result codes and unmatched request
        // codes produce no notification.
        when(resultCode) {
            RESULT_OK -> {
                when(requestCode) {
                    2225 -> {
                        notifyPicture(PictureState.path)
                    }
                    2226 -> {
                        val url = PictureState.path
                        if (url != null) {
                            notifyPicture.invoke(url)
                        }
                    }
                    // Copies the picked content URI into PictureState.path, then stores a 182x256
                    // scaled JPEG under the external "picture" directory's minimap folder with the
                    // same file name. For a path ending in abc.jpg, the copy is written to
                    // .../picture/minimap/abc.jpg. Unity is still notified with the unscaled path.
                    // When the URI is null, no notification is sent.
                    2224 -> {
                        val uri = data?.data
                        var input: InputStream? = null
                        if (uri != null) {
                            try {
                                input = Utils.getApp().contentResolver.openInputStream(uri)
                                FileIOUtils.writeFileFromIS(PictureState.path, input)
                                val source = ImageUtils.getBitmap(PictureState.path)
                                // A bitmap that fails to decode or has a zero dimension gives a
                                // null picture instead of a scaling error.
                                val picture = if (source != null && source.width != 0 && source.height != 0) {
                                    Bitmap.createScaledBitmap(source, 182, 256, true)
                                } else {
                                    null
                                }
                                // Uses a timestamp file name only when PictureState.path is null.
                                val file = "${Utils.getApp().getExternalFilesDir("picture")?.absolutePath}${File.separator}minimap${File.separator}${FileUtils.getFileName(PictureState.path ?: "${System.currentTimeMillis()}.jpg")}"
                                ImageUtils.save(picture, file, Bitmap.CompressFormat.JPEG)
                                notifyPicture.invoke(PictureState.path)
                            } catch (e: Exception) {
                                // A picture that can't be copied or scaled is reported as cancelled
                                notifyCancel()
                            } finally {
                                // Runs on both success and failure, so the content stream is
                                // closed either way.
                                input?.close()
                            }
                        }
                    }
                }
            }
            RESULT_CANCELED -> {
                // Only request 2224 tells Unity about a cancel; cancels for the other codes are
                // ignored.
                if (requestCode == 2224) {
                    notifyCancel()
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        unityPlayer?.configurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Holding the IapHelper lock makes the check and the reconnect one step with respect to
        // other code that locks on IapHelper. onDestroy nulls the client, so a recreated activity
        // always takes this branch.
        synchronized(IapHelper) {
            val client = IapHelper.billingClient
            // Sets up billing again when there is no ready client
            if (client == null || !client.isReady()) {
                IapHelper.createBillingClient()
                IapHelper.startConnection()
            }
        }
        // Immersive full screen: the status and navigation bars are hidden and the layout extends
        // beneath them.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE
        // Guarantees the "unity" extra is present, so readers of it never get null.
        if (intent.getStringExtra("unity") == null) {
            intent.putExtra("unity", "")
        }
        // observeForever is not tied to this lifecycle, so onDestroy has to remove the observer;
        // launching in lifecycleScope keeps the call on the main thread.
        lifecycleScope.launch {
            SlimeGameApi.settingsLiveData.observeForever(settingsObserver)
        }
        unityPlayer = UnityPlayer(this)
        viewBinding = UnityContainerLayoutBinding.inflate(layoutInflater)
        layout = viewBinding.root
        // Order matters: the Unity view is added first, so the binding layout, including the
        // splash, draws on top of it.
        addContentView(unityPlayer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addContentView(layout, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        unityPlayer?.requestFocus()
        // Scales the splash to 1.1 over 2000 ms. Separately, it fades the splash in over 800 ms;
        // when that ends, it fades out over 800 ms. The splash is then detached and removed so it
        // stops covering the Unity view and taking clicks.
        viewBinding.splash.animate().withLayer().setDuration(2000L).scaleX(1.1f).scaleY(1.1f).start()
        viewBinding.splash.animate().alpha(1.0f).withEndAction {
            viewBinding.splash.animate().withLayer().setDuration(800L).alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    viewBinding.splash.setOnClickListener(null)
                    viewBinding.root.removeView(viewBinding.splash)
                    super.onAnimationEnd(animation)
                }
            }).start()
        }.setDuration(800L).start()
    }

    override fun onDestroy() {
        // Cancelled first so pending end actions don't touch the splash during teardown.
        viewBinding.splash.animate().cancel()
        // Ends the billing connection
        IapHelper.billingClient?.let { client ->
            client.logger.log(BillingLogFactory.createEvent(12))
            try {
                client.broadcastManager?.let { manager ->
                    val firstReceiver = manager.firstReceiver
                    synchronized(firstReceiver) {
                        if (firstReceiver.registered) {
                            manager.context.unregisterReceiver(firstReceiver)
                            firstReceiver.registered = false
                        } else {
                            zzb.zzl("BillingBroadcastManager", "Receiver is not registered.")
                        }
                    }
                    val secondReceiver = manager.secondReceiver
                    synchronized(secondReceiver) {
                        if (secondReceiver.registered) {
                            manager.context.unregisterReceiver(secondReceiver)
                            secondReceiver.registered = false
                        } else {
                            zzb.zzl("BillingBroadcastManager", "Receiver is not registered.")
                        }
                    }
                }
                client.serviceConnection?.let { connection ->
                    synchronized(connection.lock) {
                        connection.callback = null
                        connection.finished = true
                    }
                }
                val connection = client.serviceConnection
                if (connection != null && client.service != null) {
                    zzb.zzk("BillingClient", "Unbinding from service.")
                    client.context.unbindService(connection)
                    client.serviceConnection = null
                }
                client.service = null
                val executor = client.executor
                if (executor != null) {
                    executor.shutdownNow()
                    client.executor = null
                }
            } catch (e: Exception) {
                zzb.zzm("BillingClient", "There was an exception while ending connection!", e)
            } finally {
                client.state = 3
            }
        }
        // Cleared so the next onCreate finds no client and builds a fresh one.
        IapHelper.billingClient = null
        SlimeGameApi.settingsLiveData.removeObserver(settingsObserver)
        unityPlayer?.destroy()
        // Queued Unity calls are dropped with the player so they can't run against a destroyed
        // instance.
        PendingUnityCalls.calls.clear()
        super.onDestroy()
    }

    /**
     * Generic, touch and key events are all handed to Unity, and its return value reports whether
     * they were consumed.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        return unityPlayer!!.injectEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return unityPlayer!!.injectEvent(event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return unityPlayer!!.injectEvent(event)
    }

    override fun onLowMemory() {
        super.onLowMemory()

        unityPlayer?.lowMemory()
    }

    override fun onNewIntent(intent: Intent) {
        // Stored so later getIntent calls return the newest intent before Unity sees it.
        setIntent(intent)
        unityPlayer?.newIntent(intent)
    }

    /**
     * When resizable windows are allowed, pausing moves to onStop, so the game keeps running while
     * visible but unfocused in multi-window. Otherwise it pauses here.
     */
    override fun onPause() {
        super.onPause()
        MultiWindowSupport.saveMultiWindowMode(this)
        if (MultiWindowSupport.getAllowResizableWindow(this)) {
            return
        }
        unityPlayer!!.pause()
    }

    override fun onResume() {
        super.onResume()
        // With resizable windows allowed, resume happens here only if multi-window mode has just
        // turned on; otherwise onStart handles it.
        if (MultiWindowSupport.getAllowResizableWindow(this) && !MultiWindowSupport.isMultiWindowModeChangedToTrue(
                this
            )
        ) {
            return
        }
        unityPlayer!!.resume()
    }

    /**
     * onStart and onStop drive resume and pause only when resizable windows are allowed, mirroring
     * the early returns in onPause and onResume.
     */
    override fun onStart() {
        super.onStart()
        if (!MultiWindowSupport.getAllowResizableWindow(this)) {
            return
        }
        unityPlayer!!.resume()
    }

    override fun onStop() {
        super.onStop()
        if (!MultiWindowSupport.getAllowResizableWindow(this)) {
            return
        }
        unityPlayer!!.pause()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return unityPlayer!!.injectEvent(event)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the running-critical trim level is passed on as low memory; milder levels are
        // ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            unityPlayer?.lowMemory()
        }
    }

    override fun onUnityPlayerQuitted() {
    }

    /**
     * The task is moved to the background rather than finishing the activity, so this activity
     * stays alive.
     */
    override fun onUnityPlayerUnloaded() {
        moveTaskToBack(true)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        unityPlayer?.windowFocusChanged(hasFocus)
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
