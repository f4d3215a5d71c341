/*
 * Lets observe and observeForever take a plain Kotlin function.
 */
package observer

import androidx.lifecycle.Observer

/** Hands each value to block. */
class ObserverAdapter<T>(private val block: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        block(value)
    }
}
