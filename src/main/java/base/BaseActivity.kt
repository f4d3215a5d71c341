/*
 * A shared FragmentActivity base with no members of its own.
 */
package base

import androidx.fragment.app.FragmentActivity

abstract class BaseActivity : FragmentActivity()
