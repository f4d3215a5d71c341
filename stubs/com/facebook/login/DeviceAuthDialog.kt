// Stand-in for the Facebook SDK's device-login dialog, whose called members are private in the
// served SDK: it keeps the request state it is given, or the error.
package com.facebook.login

import com.facebook.FacebookException

open class DeviceAuthDialog {
    /** Set once the dialog is finished; later responses are ignored. */
    @JvmField
    var isBeingDestroyed = false

    var requestState: RequestState? = null
        private set

    var error: FacebookException? = null
        private set

    open fun onError(ex: FacebookException) {
        // Only stores the error and sets isBeingDestroyed; the SDK's dialog also reports the error
        // to the login handler and dismisses itself.
        error = ex
        isBeingDestroyed = true
    }

    open fun setCurrentRequestState(state: RequestState) {
        requestState = state
    }

    class RequestState {
        @JvmField var authorizationUri: String? = null
        @JvmField var userCode: String? = null
        @JvmField var requestCode: String? = null
        /** Poll interval, in seconds. */
        @JvmField var interval: Long = 0
    }
}
