@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.api

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation of [SlimeGameApi.getSettings]; keeps the request state across its suspension points. */
internal class GetSettingsContinuation(
    private val owner: SlimeGameApi,
    completion: Continuation<*>?
) : ContinuationImpl(completion as Continuation<Any?>?) {
    var params: Map<*, *>?          = null
    var requestApi: SlimeGameApi?   = null
    var paramsApi: SlimeGameApi?    = null
    var method: String?             = null
    var path: String?               = null
    var result: Any?                = null
    var label: Int                  = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stored so the re-entered body can read this step's value or exception.
        this.result = result.value
        // Setting the sign bit marks the label as resumed, so getSettings continues from the
        // stored step instead of starting a new request.
        this.label  = this.label or Int.MIN_VALUE
        // Re-enters getSettings with this continuation so it resumes at the stored label
        val out = (owner::getSettings as (Map<String, Any?>?, Continuation<Any?>) -> Any?)(null, this)
        // COROUTINE_SUSPENDED and the value pass through unchanged; the base continuation wraps the
        // value as a successful result.
        return out
    }
}
