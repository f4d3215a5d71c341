package app.foreground

/**
 * A purchase report the server did not take, kept in the "p_error" store under its time:
 * productId holds the offer id and token the price, as getIapServerList takes them.
 */
data class PendingPurchase(
    val productId: String,
    val json: String,
    val signature: String,
    val token: String,
    val time: Long
)
