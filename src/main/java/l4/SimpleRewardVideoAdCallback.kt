/*
 * The callback of a reward video request, with one method for a finished attempt and one for an ad
 * that was not ready.
 */
package l4

interface SimpleRewardVideoAdCallback {
    fun onResult(isSuccess: Boolean)

    fun onNotReady()
}
