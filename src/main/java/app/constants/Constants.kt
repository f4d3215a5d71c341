package app.constants

import java.util.concurrent.ConcurrentHashMap

object Constants {
    /**
     * Compile-time constant, inlined at each use site, so callers must be rebuilt after a change.
     */
    const val DEFAULT_INDEX = 0

    init {
        ConcurrentHashMap<String, Any>()
    }
}
