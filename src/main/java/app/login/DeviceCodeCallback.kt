/*
 * Handles a Graph API response in one of two ways chosen by kind. With 0, target is treated as a
 * list of instrumentation reports, which are cleared after a successful upload. With any other
 * value, target is treated as a DeviceAuthDialog, and the device-code response becomes its request
 * state or an error.
 */
package app.login

import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentData
import com.facebook.login.DeviceAuthDialog
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class DeviceCodeCallback(
    @JvmField val target: Any,
    @JvmField val kind: Int
) : GraphRequest.Callback {

    override fun onCompleted(response: GraphResponse) {
        when (kind) {
            0 -> {
                // target 是已上报的报告列表，上报成功后逐个处理
                val reports = target as ArrayList<InstrumentData>
                try {
                    // Reports are cleared only when there is no error and the body has success set
                    // to true; a missing success key throws JSONException, which is ignored and
                    // leaves the reports as they are.
                    if (response.error == null && response.jsonObject?.getBoolean("success") == true) {
                        for (report in reports) {
                            report.clear()
                        }
                    }
                } catch (e: JSONException) {
                    // ignore
                }
            }
            else -> {
                // 设备码请求的响应回调
                val dialog = target as DeviceAuthDialog
                // Once the dialog is being destroyed, the response is ignored.
                if (!dialog.isBeingDestroyed) {
                    val error = response.error
                    if (error != null) {
                        dialog.onError(error.exception ?: FacebookException())
                        return
                    }
                    // A null body becomes an empty object, so the reads below throw and the
                    // failure goes to dialog.onError.
                    val jsObject = response.jsonObject ?: JSONObject()
                    val deviceCodeInfo = DeviceAuthDialog.RequestState()
                    try {
                        val userCode = jsObject.getString("user_code")
                        deviceCodeInfo.userCode = userCode
                        // Locale.ENGLISH keeps the formatting independent of the device locale,
                        // and the user code is placed as the user_code query parameter.
                        deviceCodeInfo.authorizationUri = String.format(
                            Locale.ENGLISH,
                            "https://facebook.com/device?user_code=%1\$s&qr=1",
                            userCode
                        )
                        deviceCodeInfo.requestCode = jsObject.getString("code")
                        // If any of user_code, code or interval is missing, the whole parse fails
                        // and the failure is reported through dialog.onError.
                        deviceCodeInfo.interval = jsObject.getLong("interval")
                    } catch (e: JSONException) {
                        dialog.onError(FacebookException(e))
                        return
                    }
                    dialog.setCurrentRequestState(deviceCodeInfo)
                }
            }
        }
    }
}
