package databinding

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/** Views of layout/dialog_privacy. */
class DialogPrivacyBinding(
    val root: ConstraintLayout,
    val tvContent: TextView,
    val tvContinue: TextView,
    val tvTitle: TextView
)
