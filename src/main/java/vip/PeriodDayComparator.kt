/*
 * Sorts offer entries by subscription periodDay, longest first; a missing subscription counts as
 * 0, so 30 precedes 7.
 */
package vip

import com.evtatra.ac.api.v2.Offer

class PeriodDayComparator : Comparator<Map.Entry<String, Offer>> {
    override fun compare(first: Map.Entry<String, Offer>, other: Map.Entry<String, Offer>) =
        (other.value.subscription?.periodDay ?: 0)
            .compareTo(first.value.subscription?.periodDay ?: 0)
}
