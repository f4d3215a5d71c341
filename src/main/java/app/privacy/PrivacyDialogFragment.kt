package app.privacy

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.b_2
import com.blankj.utilcode.util.k_2
import com.dens.antistress.toys.R
import app.config.AppConfigLoader
import databinding.DialogPrivacyBinding
import ui.FragmentCallback
import ui.FragmentHolderFactory
import util.SpannableBuilder
import views.ViewLookup

class PrivacyDialogFragment : DialogFragment() {

    companion object {

        /**
         * Theme value given to the controller config in onStart.
         */
        @JvmField
        val DEFAULT_INDEX = 0
    }

    /**
     * Runs after every dismissal, including the one from the Continue button.
     */
    var onDismissListener: (() -> Unit)? = null

    /**
     * Stays null until onCreateView has found all three views.
     */
    var binding : DialogPrivacyBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.dialog_privacy, container, false)
        // Remembers which view was being looked up, for the error message
        var id = R.id.tv_content
        val tvContent = ViewLookup.findChildViewById(R.id.tv_content, view) as TextView?
        if (tvContent != null) {
            id = R.id.tv_continue
            val tvContinue = ViewLookup.findChildViewById(R.id.tv_continue, view) as TextView?
            if (tvContinue != null) {
                id = R.id.tv_title
                val tvTitle = ViewLookup.findChildViewById(R.id.tv_title, view) as TextView?
                if (tvTitle != null) {
                    // The inflated root must be a ConstraintLayout, or this cast throws.
                    val root = view as ConstraintLayout
                    binding = DialogPrivacyBinding(root, tvContent, tvContinue, tvTitle)
                    return root
                }
            }
        }
        // Names the first view that was not found, because the lookups stop at the first miss.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    override fun onStart() {
        super.onStart()

        val factory = FragmentHolderFactory.Holder.instance
        if (activity == null) {
            throw NullPointerException("fragment.getActivity() is null")
        }
        if (dialog == null) {
            throw NullPointerException("fragment.getDialog() is null")
        }
        // The tag is tied to this dialog instance, so repeated onStart calls find the same child
        // fragment instead of adding another.
        val tag = factory.tagPrefix + System.identityHashCode(this)
        val fragment = factory.findOrAddFragment(childFragmentManager, tag)
        // The callback is created once; later starts keep the existing one.
        if (fragment.callback == null) {
            fragment.callback = FragmentCallback(this)
        }
        val fragmentCallback = fragment.callback
        val controller = fragmentCallback!!.controller

        // The theme and dimming are set before show() so they take effect when it runs.
        controller.config.let {
            it.theme = DEFAULT_INDEX
            it.isDimmed = true
        }
        controller.show()


        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.let { window ->
            // Screen width, or -1 when the window manager is unavailable
            val windowManager = k_2.a().getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            val width = if (windowManager == null) {
                -1
            } else {
                val point = Point()
                // getRealSize includes system bars, so this is the full display width.
                windowManager.defaultDisplay.getRealSize(point)
                point.x
            }
            // Width is 80% of the screen, e.g. 1080 px gives 864 px; height follows the content.
            window.setLayout(
                (width * 0.8f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and outside taps do not close the dialog, so Continue is the only close
        // path here.
        isCancelable = false

        binding?.tvTitle?.run {
            // ClickableSpan only receives taps when the TextView has a LinkMovementMethod.
            movementMethod = LinkMovementMethod.getInstance()
        }

        binding?.tvTitle?.run {
                val builder = SpannableBuilder()
                val intro = "To use " + b_2.a() + " you must agree to our "
                // applyLast is called before each segment and once more after the last, so every
                // segment is followed by a call.
                builder.applyLast()
                builder.type = 0
                builder.text = intro
                builder.applyLast()
                builder.type = 0
                builder.text = "Terms of Use"
                builder.isBold = true
                // Opens the terms link; failures such as no app handling the Intent are logged
                // instead of crashing the tap.
                builder.clickSpan = object : ClickableSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = Color.parseColor("#c19f62")
                    }

                    override fun onClick(view: View) {
                        try {
                            this@PrivacyDialogFragment.startActivity(Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse(AppConfigLoader.config?.termsOfUse ?: "")
                                // Needed when the Intent may start outside an activity task.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                builder.applyLast()
                builder.type = 0
                builder.text = " and "
                builder.applyLast()
                builder.type = 0
                builder.text = "Privacy Policy"
                builder.isBold = true
                // Same handling as the terms link, for the privacy policy.
                builder.clickSpan = object : ClickableSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = Color.parseColor("#c19f62")
                    }

                    override fun onClick(view: View) {
                        try {
                            this@PrivacyDialogFragment.startActivity(Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse(AppConfigLoader.config?.privacyPolicy ?: "")
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                builder.applyLast()
                builder.type = 0
                builder.text = ". User privacy is important to us."
                builder.applyLast()
                builder.isCreated = true
                text = builder.spannable
            }
        binding?.tvContent?.text = "Please press \"Continue\" to agree and start using our app."
        binding?.tvContinue?.setOnClickListener(AgreeClickListener(this))
    }

}
