/*
 * Runs when Play answers the review request. On success the ReviewInfo is stored in InAppReview
 * and used at once to launch the flow from the activity, and InAppReview.handle clears it when
 * that flow ends.
 */
package a0

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import s4.InAppReview

/** Launches the review flow once Play has answered the request for it. */
class ReviewCompleteListener(private val activity: Activity) : OnCompleteListener<ReviewInfo> {
    override fun onComplete(task: Task<ReviewInfo>) {
        // A failed request launches nothing and leaves any earlier reviewInfo as it was.
        if (!task.isSuccessful) return
        val info = task.result
        InAppReview.reviewInfo = info
        InAppReview.handle(InAppReview.reviewManager.value.launchReviewFlow(activity, info))
    }
}
