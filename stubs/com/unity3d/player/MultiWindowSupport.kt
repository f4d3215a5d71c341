// Stand-in for the Unity player's multi-window helper (the engine is not rebuilt here): resizable
// windows are not allowed, so the player pauses and resumes with the activity.
package com.unity3d.player

import android.app.Activity

object MultiWindowSupport {
    private var lastInMultiWindow = false

    @JvmStatic
    fun saveMultiWindowMode(activity: Activity) {
        lastInMultiWindow = activity.isInMultiWindowMode
    }

    /**
     * Always false and ignores the activity, whereas Unity's helper checks the app's
     * resizable-window setting.
     */
    @JvmStatic
    fun getAllowResizableWindow(activity: Activity): Boolean = false

    @JvmStatic
    fun isMultiWindowModeChangedToTrue(activity: Activity): Boolean =
        !lastInMultiWindow && activity.isInMultiWindowMode
}
