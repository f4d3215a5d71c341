/*
 * Counts are kept in the "FlagStore" preferences file under each event's name. recordCount raises
 * a count and then tells eventListener; matchesStrategy compares the stored counts with the
 * strategies' thresholds.
 */
package flags

import com.blankj.utilcode.util.SPUtils
import com.evtatra.ac.api.v2.ItemStrategy
import q4.EventListener

/** Event counters, and the strategies they meet. */
object FlagStore {
    val store: SPUtils = SPUtils.getInstance("FlagStore")
    val prefs: SPUtils get() = store

    /** Told the name of each counted event. */
    var eventListener: EventListener? = null

    /** Counts one more of the event; commit writes it at once. */
    fun recordCount(name: String, commit: Boolean) {
        // A name never counted reads 0, so its first call stores 1. The listener hears of the
        // event only after the write.
        store.put(name, store.getInt(name, 0) + 1, commit)
        eventListener?.onEvent(name)
    }

    fun setFlag(name: String, commit: Boolean) = recordCount(name, commit)

    /** True when every count named by one of the strategies has reached its value. */
    fun matchesStrategy(strategies: List<ItemStrategy>): Boolean = strategies.any { strategy ->
        val items = strategy.items
        // Example: items (a,2) and (b,1) with stored a=2 and b=0 fail, and one more count of b
        // makes them pass. A strategy with null or empty items never matches, and an empty list
        // gives false.
        !items.isNullOrEmpty() && items.all { (name, count) -> store.getInt(name, 0) >= count }
    }

    fun isVipAllowed(strategies: List<ItemStrategy>): Boolean = matchesStrategy(strategies)
}
