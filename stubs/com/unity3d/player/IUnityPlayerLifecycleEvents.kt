// Stand-in for the Unity player's lifecycle callback interface (the engine is not rebuilt here).
package com.unity3d.player

interface IUnityPlayerLifecycleEvents {
    fun onUnityPlayerUnloaded()

    fun onUnityPlayerQuitted()
}
