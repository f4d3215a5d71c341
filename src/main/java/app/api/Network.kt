/*
 * Turns OkHttp's callback-based enqueue into a suspending call, and holds the shared client
 * defaults and an IO launcher. enqueueRequest creates the Call through executeAsync without
 * starting it. AsyncCall.awaitResult starts it and suspends until OkHttp calls back, and the reply
 * is read inside that callback. Every failure comes back as a value: enqueueRequest turns it into
 * a response with code -1 and the exception's message, both for a network error and for a parser
 * that throws.
 */
package app.api

import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object Analytics {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}

/** Runs block on the IO dispatcher; a failure is logged and ends only that block. */
fun launchSafely(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.w("launchSafely", e) }) { block() }

/** Timeouts, and TLS checked by TrustAllCertificates. */
fun OkHttpClient.Builder.applyDefaults(): OkHttpClient.Builder {
    val trustManager = TrustAllCertificates()
    // The same trust manager instance goes to the context and to OkHttp, which takes it alongside
    // the socket factory.
    val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), SecureRandom()) }
    return connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .sslSocketFactory(ssl.socketFactory, trustManager)
}

class AsyncCall<R>(private val call: Call, private val read: Response.() -> R) {
    /** The read reply, or the network failure. */
    suspend fun awaitResult(): Result<R> = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        // Cancelling the waiting coroutine cancels the HTTP call. A callback that arrives after
        // that resumes an already cancelled continuation, and kotlinx ignores that resume.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resume(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response even when read throws, and runCatching turns that throw
                // into a failure instead of letting it escape the callback.
                cont.resume(runCatching { response.use { it.read() } })
            }
        })
    }
}

/**
 * Only creates the Call. A Call can run once, so each AsyncCall must be awaited once.
 */
fun <R> OkHttpClient.executeAsync(request: Request, read: Response.() -> R) = AsyncCall(newCall(request), read)

/** The parsed reply; a network failure gives code -1. */
suspend fun <T> OkHttpClient.enqueueRequest(request: Request, parser: (Response) -> AsmarResponse<T>): AsmarResponse<T> =
    executeAsync(request) { parser(this) }.awaitResult()
        .getOrElse { AsmarResponse(null, it.message, -1, System.currentTimeMillis()) }
