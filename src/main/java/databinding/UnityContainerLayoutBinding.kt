/*
 * Inflates the container layout without a parent and looks up the splash view by id, giving typed
 * access to both.
 */
package databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.dens.antistress.toys.R

/** Views of layout/unity_container_layout: the splash overlay above the player. */
class UnityContainerLayoutBinding(val root: FrameLayout, val splash: ImageView) {
    companion object {
        fun inflate(inflater: LayoutInflater): UnityContainerLayoutBinding {
            // With a null parent, the root's layout params from XML are not applied, and the
            // caller attaches root itself.
            val root = inflater.inflate(R.layout.unity_container_layout, null, false) as FrameLayout
            return UnityContainerLayoutBinding(root, root.requireViewById<ImageView>(R.id.splash))
        }
    }
}
