/*
 * Reply envelope with a nullable payload, status code, message and server time; the second
 * constructor takes them in another order.
 */
package app.api

data class AsmarResponse<T>(
    val data: T?,
    val serverTime: Long,
    val code: Int,
    val message: String?
) {
    constructor(data: T?, message: String?, code: Int, serverTime: Long) : this(data, serverTime, code, message)
}
