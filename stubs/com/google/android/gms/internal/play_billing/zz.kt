// Stand-in for Google Play Billing's internal helpers (not served by the registries): checks,
// list helpers, response-bundle readers and logging.
package com.google.android.gms.internal.play_billing

import android.os.Bundle
import android.util.Log

object zzaa {
    @JvmStatic
    fun <T> zzc(value: T?, message: String): T = value ?: throw NullPointerException(message)
}

object zzai {
    @JvmStatic
    fun <T> zzj(items: Collection<T>): List<T> = java.util.Collections.unmodifiableList(ArrayList(items))

    @JvmStatic
    fun <T> zzk(): List<T> = emptyList()
}

object zzan {
    @JvmStatic
    fun <T> zza(items: Iterable<T>, default: T?): T? = items.firstOrNull() ?: default
}

object zzb {
    /** The response code of a store reply; no reply is an error (6). */
    @JvmStatic
    fun zzb(bundle: Bundle?, tag: String): Int = bundle?.getInt("RESPONSE_CODE", 0) ?: 6

    @JvmStatic
    fun zzh(bundle: Bundle?, tag: String): String = bundle?.getString("DEBUG_MESSAGE") ?: ""

    @JvmStatic
    fun zzk(tag: String, message: String) { Log.i(tag, message) }

    @JvmStatic
    fun zzl(tag: String, message: String) { Log.w(tag, message) }

    @JvmStatic
    fun zzm(tag: String, message: String, error: Throwable) { Log.w(tag, message, error) }
}
