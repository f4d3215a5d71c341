/*
 * enqueue locks on the map itself, so a reader of calls must hold the same lock.
 */
package t4

/** Unity calls made before the game has launched: the latest one of each kind, in order. */
object PendingUnityCalls {
    val calls = LinkedHashMap<UnityCallKind, Runnable>()

    fun enqueue(kind: UnityCallKind, call: Runnable) {
        synchronized(calls) {
            // Removing first moves a repeated kind to the end. Example: enqueue A, B, A gives the
            // order B, A, with the second A's call.
            calls.remove(kind)
            calls[kind] = call
        }
    }
}
