/*
 * Keeps SlimeGameApi.requestAppInfo's working values, such as the app id, token and request body,
 * in fields while it is suspended, and on resumption passes itself back to requestAppInfo.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.api

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import java.io.Serializable

// Holds the suspended state of SlimeGameApi.requestAppInfo between resumptions.
internal class RequestAppInfoContinuation(
    private val api: SlimeGameApi,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var appId: String? = null

    var params: Map<String, Any?>? = null

    var apiRef: SlimeGameApi? = null

    var requestBody: Any? = null

    var payload: Serializable? = null

    var session: Any? = null

    var token: String? = null

    var body: Any? = null

    var currentApi: SlimeGameApi? = null

    var extra: Any? = null

    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Unlike the other fields, extra receives the resumed step's outcome.
        extra = result
        // Only the top bit is set, so the step number in the low bits is kept: 1 becomes
        // Int.MIN_VALUE + 1.
        label = label or Int.MIN_VALUE
        return api.requestAppInfo(null as String?, this)
    }

}
