package app.api

import com.blankj.utilcode.util.GsonUtils
import kotlin.jvm.internal.Lambda

/** Formats one entry of [map] as `key=value`; maps, arrays and lists are serialised first. */
internal class QueryParamFormatter(private val map: Map<String, Any?>) :
    Lambda<String>(1), Function1<String, String> {
    override fun invoke(str: String): String {
        val v = map[str]
        // Collections are JSON-encoded; other values use string form, so null or a missing key
        // gives "key=null".
        return if (v is Map<*, *> || v is Array<*> || v is List<*>)
            "$str=${GsonUtils.toJson(map[str])}"
        else
            "$str=${map[str]}"
    }
}
