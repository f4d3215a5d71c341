/*
 * Wraps a no-argument lambda as a function object that forwards each call.
 */
package vip

class CallbackWrapper(private val callback: () -> Unit): () -> Unit {
    override fun invoke() {
        callback()
    }
}
