/*
 * ReviewCompleteListener stores a fresh ReviewInfo here and passes the launched flow to handle.
 * handle clears the info once the flow finishes, whether or not it succeeded.
 */
package s4

import com.blankj.utilcode.util.Utils
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/** Play's in-app review: the manager, and the review info got for the next flow. */
object InAppReview {
    /**
     * Lazy, so the manager is created on first use. isInitialized shows whether a review has been
     * asked for.
     */
    val reviewManager: Lazy<ReviewManager> = lazy { ReviewManagerFactory.create(Utils.getApp()) }

    /** Good for one flow; cleared once that flow has ended. */
    var reviewInfo: ReviewInfo? = null

    fun handle(flow: Task<Void>) {
        flow.addOnCompleteListener { reviewInfo = null }
    }
}
