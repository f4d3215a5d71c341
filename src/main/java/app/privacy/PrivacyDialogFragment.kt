/*
 * Shows a dialog that the user cannot cancel and that asks them to accept the terms of use and
 * privacy policy. onCreateView inflates the layout and builds the binding by hand, and
 * onViewCreated then reads that binding to fill in the text and wire the Continue button. onStart
 * makes the window full screen and transparent and sizes it to 80% of the screen width. The title
 * holds two tappable links that open addresses from AppConfigLoader.config. Continue hands off to
 * AgreeClickListener, which saves the consent and dismisses the dialog. Each dismissal is then
 * passed on to the optional onDismissListener.
 */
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
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.Utils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.dens.antistress.toys.R
import app.config.AppConfigLoader
import databinding.DialogPrivacyBinding

class PrivacyDialogFragment : DialogFragment() {

    companion object {

        /**
         * Index of the BarHide setting given to ImmersionBar in onStart.
         */
        @JvmField
        val DEFAULT_INDEX = 0
    }

    /**
     * Called after each dismissal, once the base class has handled it; when this is null, no one
     * is notified.
     */
    var onDismissListener: (() -> Unit)? = null

    /**
     * Set in onCreateView only after all three text views are found, so it is still null before
     * the view exists.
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
        // Views are looked up in the order content, continue, title, and the first missing one
        // ends the chain while id still names it.
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        if (tvContent != null) {
            id = R.id.tv_continue
            val tvContinue = view.findViewById<TextView>(R.id.tv_continue)
            if (tvContinue != null) {
                id = R.id.tv_title
                val tvTitle = view.findViewById<TextView>(R.id.tv_title)
                if (tvTitle != null) {
                    // The cast assumes the layout root is a ConstraintLayout; any other root type
                    // throws ClassCastException.
                    val root = view as ConstraintLayout
                    binding = DialogPrivacyBinding(root, tvContent, tvContinue, tvTitle)
                    return root
                }
            }
        }
        // Reached only when a lookup returned null, so id holds the view that was missing.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The listener runs after super, so the dialog has already been dismissed when it fires.
        onDismissListener?.invoke()
    }

    override fun onStart() {
        super.onStart()

        // The bar and window setup below works on the fragment's activity and dialog, so either
        // one being null stops onStart with an exception.
        if (activity == null) {
            throw NullPointerException("fragment.getActivity() is null")
        }
        if (dialog == null) {
            throw NullPointerException("fragment.getDialog() is null")
        }
        // The bar setting and full screen are set before init() so they take effect when it runs.
        ImmersionBar.with(this)
            .hideBar(BarHide.values()[DEFAULT_INDEX])
            .fullScreen(true)
            .init()


        // Clears the default dialog background so that only the inflated layout is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.let { window ->
            // Screen width, or -1 when the window manager is unavailable
            val windowManager = Utils.getApp().getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            val width = if (windowManager == null) {
                -1
            } else {
                val point = Point()
                // getRealSize reports the full display size, including space taken by system bars.
                windowManager.defaultDisplay.getRealSize(point)
                point.x
            }
            // The width is 80% of the screen width; for example, a 1080 px screen gives (1080 *
            // 0.8).toInt() = 864.
            window.setLayout(
                (width * 0.8f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and taps outside do not close the dialog, so the user leaves it through the
        // Continue button.
        isCancelable = false

        binding?.tvTitle?.run {
            // Without LinkMovementMethod, the ClickableSpans set below would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }

        binding?.tvTitle?.run {
                val builder = SpanUtils()
                val intro = "To use " + AppUtils.getAppName() + " you must agree to our "
                // Each segment is appended, then styled; the styles apply to that segment only.
                builder.append(intro)
                builder.append("Terms of Use")
                builder.setBold()
                builder.setClickSpan(object : ClickableSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        // This sets only the link colour, and because super is not called, no
                        // underline is drawn.
                        ds.color = Color.parseColor("#c19f62")
                    }

                    override fun onClick(view: View) {
                        try {
                            // If the config is missing, an empty Uri is used; a failed launch,
                            // such as one with no matching activity, is caught and only logged.
                            this@PrivacyDialogFragment.startActivity(Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse(AppConfigLoader.config?.termsOfUse ?: "")
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
                builder.append(" and ")
                builder.append("Privacy Policy")
                builder.setBold()
                // Styled and handled the same way as the Terms link, but it opens the privacy
                // policy address.
                builder.setClickSpan(object : ClickableSpan() {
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
                })
                builder.append(". User privacy is important to us.")
                // create() returns the styled text built from every segment appended above.
                text = builder.create()
            }
        binding?.tvContent?.text = "Please press \"Continue\" to agree and start using our app."
        // The only wiring shown here that records agreement and closes the dialog.
        binding?.tvContinue?.setOnClickListener(AgreeClickListener(this))
    }

}
