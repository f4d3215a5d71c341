/*
 * An implementer is also a ShakeDetector.ShakeListener and can be passed wherever one is expected.
 */
package handler

import app.shake.ShakeDetector

/** What the caller of ShakeDetector hands in to hear of a shake. */
interface ShakeHandler : ShakeDetector.ShakeListener {
    fun onShake()
}
