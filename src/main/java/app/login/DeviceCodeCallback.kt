package app.login

import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentData
import n3.g_2
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class DeviceCodeCallback(
    @JvmField val target: Any,
    @JvmField val kind: Int
) : GraphRequest.Callback {

    /**
     * kind decides how target is cast: 0 means a report list, anything else a dialog; a mismatched
     * target throws ClassCastException.
     */
    override fun onCompleted(response: GraphResponse) {
        when (kind) {
            0 -> {
                // target 是已上报的报告列表，上报成功后逐个处理
                val reports = target as ArrayList<InstrumentData>
                try {
                    // Reports are handled only with no error and a true "success"; a missing body
                    // or false flag skips them all.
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
                val dialog = target as g_2
                // Once dialog.j is set, the response is ignored.
                if (!dialog.j) {
                    val error = response.error
                    if (error != null) {
                        dialog.e(error.exception ?: FacebookException())
                        return
                    }
                    // A null body becomes an empty object, so the reads below throw and the
                    // failure goes to dialog.e.
                    val jsObject = response.jsonObject ?: JSONObject()
                    val deviceCodeInfo = g_2.c_2()
                    try {
                        val userCode = jsObject.getString("user_code")
                        deviceCodeInfo.b = userCode
                        // ENGLISH locale keeps the formatted string the same on every device.
                        deviceCodeInfo.a = String.format(
                            Locale.ENGLISH,
                            "https://facebook.com/device?user_code=%1\$s&qr=1",
                            userCode
                        )
                        deviceCodeInfo.c = jsObject.getString("code")
                        deviceCodeInfo.d = jsObject.getLong("interval")
                    } catch (e: JSONException) {
                        dialog.e(FacebookException(e))
                        return
                    }
                    dialog.i(deviceCodeInfo)
                }
            }
        }
    }
}
