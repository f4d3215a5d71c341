/*
 * Gives a purchase's first product id, or an empty string when it has none.
 */
package vip

import com.android.billingclient.api.Purchase

val Purchase.firstProductId get() = this.products.firstOrNull() ?: ""
