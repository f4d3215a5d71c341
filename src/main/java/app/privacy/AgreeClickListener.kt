/*
 * Handles a click by saving a true "AgreePrivacy" preference flag, then dismissing the dialog it
 * holds.
 */
package app.privacy

import android.view.View
import com.blankj.utilcode.util.SPUtils

class AgreeClickListener(private val fragment: PrivacyDialogFragment) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        SPUtils.getInstance("shit").put("AgreePrivacy", true)
        fragment.dismiss()
    }
}
