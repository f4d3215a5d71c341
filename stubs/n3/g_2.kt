// Stand-in for the Facebook SDK's device-login dialog, whose called members are private in the
// served SDK: it keeps the request state it is given, or the error.
package n3

import com.facebook.FacebookException

open class g_2 {
    /** Set once the dialog is finished; later responses are ignored. */
    @JvmField
    var j = false

    var requestState: c_2? = null
        private set

    var error: FacebookException? = null
        private set

    open fun e(ex: FacebookException) {
        error = ex
        j = true
    }

    open fun i(state: c_2) {
        requestState = state
    }

    /** The device-code request state: verification URL, user code, code and poll interval. */
    class c_2 {
        @JvmField var a: String? = null
        @JvmField var b: String? = null
        @JvmField var c: String? = null
        @JvmField var d: Long = 0
    }
}
