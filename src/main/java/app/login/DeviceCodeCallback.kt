package app.login

import f3.e_2
import app.login.a_2
import n2.a0_2
import n2.l_2
import n2.v_2
import n3.g_2
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class DeviceCodeCallback(
    @JvmField val target: Any,
    @JvmField val kind: Int
) : v_2.b_2 {

    /**
     * kind decides how target is cast: 0 means a report list, anything else a dialog; a mismatched
     * target throws ClassCastException.
     */
    override fun a(response: a0_2) {
        when (kind) {
            0 -> {
                // target 是已上报的报告列表，上报成功后逐个处理
                val reports = target as ArrayList<a_2>
                try {
                    // Reports are handled only with no error and a true "success"; a missing body
                    // or false flag skips them all.
                    if (response.c == null && response.d?.getBoolean("success") == true) {
                        for (report in reports) {
                            e_2.a(report.a)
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
                    val error = response.c
                    if (error != null) {
                        dialog.e(error.j ?: l_2())
                        return
                    }
                    // A null body becomes an empty object, so the reads below throw and the
                    // failure goes to dialog.e.
                    val jsObject = response.b ?: JSONObject()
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
                        dialog.e(l_2(e))
                        return
                    }
                    dialog.i(deviceCodeInfo)
                }
            }
        }
    }
}
