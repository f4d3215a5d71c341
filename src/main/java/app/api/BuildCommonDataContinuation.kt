/*
 * Keeps XiApi.buildCommonData's working values in fields while it is suspended, and on resumption
 * re-enters buildCommonData with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.api

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of XiApi.buildCommonData between resumptions.
internal class BuildCommonDataContinuation(
    private val api: XiApi,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var params: Map<String, Any?>? = null

    var commonData: Map<String, Any?>? = null

    var language: String? = null

    var extras: Map<String, Any?>? = null

    var result: Any? = null

    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The awaited step's outcome is stored here for buildCommonData to read.
        this.result = result
        // Setting only the top bit keeps the step number: label 2 becomes Int.MIN_VALUE + 2,
        // marking this object as being resumed.
        label = label or Int.MIN_VALUE
        return api.buildCommonData(null as Map<String, Any?>?, this)
    }

}
