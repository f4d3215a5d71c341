package app.privacy

import android.view.View
import util.KeyValueStore

class AgreeClickListener(private val fragment: PrivacyDialogFragment) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        // Consent is stored before the dialog closes.
        KeyValueStore.getInstance("shit").put("AgreePrivacy", true)
        fragment.dismiss()
    }
}
