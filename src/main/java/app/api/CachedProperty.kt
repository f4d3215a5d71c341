/*
 * Delegate that loads a value once through readValue and caches it; a set calls writeValue before
 * updating the cache, and both are locked on this delegate.
 */
package app.api

import kotlin.reflect.KProperty

class CachedProperty<T : Any>(
    private val readValue: () -> T,
    private val writeValue: (T) -> Unit
) {
    private var cachedValue: T? = null
    operator fun getValue(thisRef: Any, property: KProperty<*>): T =
        synchronized(this) {
            cachedValue ?: readValue().also { cachedValue = it }
        }

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: T): Unit =
        synchronized(this) {
            writeValue(value)
            cachedValue = value
        }
}
