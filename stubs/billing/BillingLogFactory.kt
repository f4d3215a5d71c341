// Stand-in for Google Play Billing's log-event factory (not served by the registries).
package billing

object BillingLogFactory {
    @JvmStatic
    fun createEvent(reason: Int): String = "billing event $reason"
}
