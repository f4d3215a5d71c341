/*
 * Holds a DeferredStartTask until a readiness signal arrives: runOrDefer runs it at once or parks
 * it in pendingRunnable, and ReadyCallback sets flyerReady, then runs and clears any parked task.
 * First access also posts a StartupTask to the main looper.
 */
package app.startup

import android.os.Handler
import android.os.Looper
import app.api.Analytics
import app.tasks.DeferredStartTask
import app.util.StartupTask

object AppStartGate {

    val ReadyCallback: (Boolean) -> Unit = {
        flyerReady = true


        Analytics.log(
            "checkCrazy",
            "isNoOrganicLiveData: $it $pendingRunnable"
        )
        pendingRunnable?.run()
        pendingRunnable = null
    }


    // Holds the task back until ReadyCallback has fired.
    fun runOrDefer(deferUntilReady: Boolean) {
        val runnable = DeferredStartTask()

        if (!flyerReady && deferUntilReady) {
            // Only one task is parked, so a second deferral before readiness replaces the first.
            pendingRunnable = runnable
        } else {
            runnable.run()
        }
    }

    fun isEvenCharSum(text: String?): Boolean {
        if (text == null) return false
        // Example: "ab" sums 97+98=195, which is odd, so the result is false.
        var sum = 0
        for (index in text.indices) {
            sum += text[index].code
        }
        return sum % 2 == 0
    }

    var flyerReady = false

    var pendingRunnable: Runnable? = null

    init {
        Handler(Looper.getMainLooper()).post(StartupTask())
    }
}
