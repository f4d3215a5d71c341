// Stand-in for the ad network's rewarded video (ad services are not rebuilt here): no ad is ready
// until a test's own call loads one; showing it reports a watched ad to the callback.
package k4

import l4.SimpleRewardVideoAdCallback

object AdLoader {
    var isReady = false
        private set

    /** A test's own call: one rewarded ad becomes ready. */
    fun loadForTest() {
        isReady = true
    }

    fun showRewardAd(callback: SimpleRewardVideoAdCallback) {
        if (!isReady) {
            callback.onNotReady()
            return
        }
        isReady = false
        callback.onResult(true)
    }
}
