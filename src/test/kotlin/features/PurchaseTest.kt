/*
 * Drives the purchase flow end to end through the Unity-facing API. Launching
 * UnityContainerActivity connects IapHelper's billing client to PlayStoreStandIn. Prices and
 * purchase outcomes come back as Unity messages read with Host.unity, and paid purchases are
 * reported to ServerHost's server. freshStore clears the static billing client, purchase lists,
 * store answer and VIP flag before every test so no state carries over. Most tests call launch
 * first, which waits until billing is ready, prices have reached Unity and startup is done.
 */
package features

import android.app.Activity
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProxyBillingActivity
import app.foreground.AppForegroundHandler
import com.blankj.utilcode.util.SPUtils
import com.evtatra.ac.UnityContainerActivity
import com.evtatra.ac.unity.UnityAPI
import com.unity3d.player.UnityPlayer
import host.Host
import host.ServerHost
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StandInGameServer
import vip.AcknowledgeRetryCallback
import vip.IapHelper
import vip.QueryAndPurchase
import vip.SkuPriceListener
import vip.SlimeGameHelper

@RunWith(RobolectricTestRunner::class)
class PurchaseTest : ServerHost() {
    @Before
    fun freshStore() {
        // Marks Unity as already running, so calls reach Unity directly and are not held in the
        // pending queue.
        UnityAPI.unityProcessLaunched = true
        IapHelper.billingClient = null
        IapHelper.purchases.clear()
        PlayStoreStandIn.purchases.clear()
        // UNPAID by default. Tests that need a paid or canceled purchase change the answer before
        // buying.
        PlayStoreStandIn.answer = PlayStoreStandIn.Answer.UNPAID
        SlimeGameHelper.isVip = false
    }

    private fun launch(): Activity = Robolectric.buildActivity(UnityContainerActivity::class.java).setup().get().also {
        // Waits for a ready billing client, the local price message to Unity and the host's
        // startup before any test step runs.
        Host.runUntil { IapHelper.billingClient?.isReady() == true && Host.unity("OnLocalSkuPriceCallBack").isNotEmpty() && startDone() }
    }

    /** Buys the offer as the game does; the store's buy screen opens as Android starts it. */
    private fun buy(activity: Activity, offerId: String): String {
        UnityAPI.callPurchase(offerId)
        Host.runUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == ProxyBillingActivity::class.java.name }
        // Robolectric records started activities without creating them. The billing activity the
        // store asked for is therefore taken from the shadow and created by hand, and only then
        // does the purchase result arrive.
        Robolectric.buildActivity(ProxyBillingActivity::class.java, shadowOf(activity).nextStartedActivity).create()
        Host.runUntil { Host.unity("OnPurchaseCallBack").isNotEmpty() }
        // single() also asserts that exactly one result was sent.
        return Host.unity("OnPurchaseCallBack").single()
    }

    @Test
    fun unknownOfferGivesZeroAtOnce() {
        launch()
        // Clears the messages left by launch, so only this call's output is compared.
        UnityPlayer.messages.clear()
        // An offer id the app does not know gives 0 at once, with no wait, and also reports VIP
        // off.
        UnityAPI.callPurchase("offer.id.unknown")
        assertEquals(listOf("0"), Host.unity("OnPurchaseCallBack"))
        assertTrue("0" in Host.unity("OnVipChange"))
    }

    @Test
    fun unpaidPurchaseGivesZero() {
        // An unpaid store answer gives 0 and turns VIP off.
        assertEquals("0", buy(launch(), "offer.id.vip_weekly"))
        assertTrue("0" in Host.unity("OnVipChange"))
    }

    @Test
    fun canceledPurchaseGivesCancel() {
        PlayStoreStandIn.answer = PlayStoreStandIn.Answer.CANCEL
        // A user cancel is reported as "cancel", kept apart from the "0" of failure.
        assertEquals("cancel", buy(launch(), "offer.id.vip_weekly"))
    }

    @Test
    fun paidPurchaseIsAcknowledgedReportedAndMakesVip() {
        PlayStoreStandIn.answer = PlayStoreStandIn.Answer.PAY
        assertEquals("1", buy(launch(), "offer.id.vip_weekly"))
        // VIP can become true after the purchase result is sent, so it is awaited on its own.
        Host.runUntil(3) { SlimeGameHelper.isVip }
        assertTrue(SlimeGameHelper.isVip)
        assertEquals("1", Host.unity("OnVipChange").last())
        assertTrue(PlayStoreStandIn.purchases.single().isAcknowledged)
        // The server report carries the product id without the offer prefix, the price, and a
        // non-empty authorization.
        val report = server.received.last { it.path == StandInGameServer.IAP_PATH }
        assertEquals("vip_weekly", report.params["product_id"])
        assertEquals("4.99", report.params["price"])
        assertTrue(report.authorization!!.isNotEmpty())
    }

    @Test
    fun purchaseWaitsForTheBillingConnection() {
        PlayStoreStandIn.answer = PlayStoreStandIn.Answer.PAY
        val activity = launch()
        // Dropping the client after launch makes callPurchase connect again before buying, and the
        // purchase must still succeed.
        IapHelper.billingClient = null
        assertEquals("1", buy(activity, "offer.id.vip_yearly"))
    }

    @Test
    fun unacknowledgedPurchaseFoundAtSetupIsAcknowledgedAndReported() {
        // The store holds a subscription that is not acknowledged before the app starts. Setup
        // must acknowledge it, send 1 to Unity, save its sku under subStatus and report it to the
        // server.
        PlayStoreStandIn.holdPurchase("vip_yearly", "subs", false)
        launch()
        Host.runUntil { Host.unity("OnPurchaseCallBack").isNotEmpty() }
        assertEquals(listOf("1"), Host.unity("OnPurchaseCallBack"))
        assertTrue(PlayStoreStandIn.purchases.single().isAcknowledged)
        assertEquals("vip_yearly", SPUtils.getInstance("subStatus").getString("sku"))
        assertEquals("vip_yearly", server.received.last { it.path == StandInGameServer.IAP_PATH }.params["product_id"])
    }

    @Test
    fun localPricesReachUnityOnceBothQueriesAnswered() {
        launch()
        // One message holds the formatted price of every product, one-off and subscription alike.
        val prices = JSONObject(Host.unity("OnLocalSkuPriceCallBack").single())
        assertEquals("$4.99", prices.getString("vip_weekly"))
        assertEquals("$29.99", prices.getString("vip_yearly"))
        assertEquals("$0.99", prices.getString("coins_pack"))
    }

    @Test
    fun failedReportIsKeptAndSentAgainOnForeground() {
        launch()
        val purchase = PlayStoreStandIn.holdPurchase("vip_weekly", "subs", true)
        // With the server stopped, the report fails and is kept in the p_error store.
        server.stop()
        runBlocking { SlimeGameHelper.getIapServerList("offer.id.vip_weekly", "$4.99", purchase, true) { _, _ -> } }
        server.start()
        assertEquals(1, SPUtils.getInstance("p_error").all.size)
        // The foreground check resends the kept report, empties the store and sends 1 to Unity.
        runBlocking { AppForegroundHandler.checkPostOfferError() }
        assertTrue(SPUtils.getInstance("p_error").all.isEmpty())
        assertEquals("1", Host.unity("OnPurchaseCallBack").last())
    }

    @Test
    fun cancelSubscriptionOpensTheStoreOrSaysNotSubscribed() {
        val activity = launch()
        // Without a stored sku the call only shows a toast, which is read after pending work has
        // run.
        SPUtils.getInstance("subStatus").remove("sku")
        UnityAPI.onCallCancelSubscription()
        Host.runUntil(1)
        assertEquals("You are not subscribed to this service.", ShadowToast.getTextOfLatestToast())
        // With a stored sku the store's subscriptions page opens for that sku and the app's
        // package.
        SPUtils.getInstance("subStatus").put("sku", "vip_weekly")
        UnityAPI.onCallCancelSubscription()
        assertEquals("https://play.google.com/store/account/subscriptions?sku=vip_weekly&package=com.dens.antistress.toys",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun longestPeriodSkuIsChosen() {
        launch()
        // Yearly beats weekly, a one-off product never wins over a subscription, and a list with
        // no known sku gives null.
        assertEquals("vip_yearly", IapHelper.findMaxPeriodSku(listOf("vip_weekly", "vip_yearly", "coins_pack")))
        assertEquals("vip_weekly", IapHelper.findMaxPeriodSku(listOf("coins_pack", "vip_weekly")))
        assertNull(IapHelper.findMaxPeriodSku(listOf("unknown")))
    }

    @Test
    fun lowestNonZeroPricingPhaseOfferIsBought() {
        val activity = launch()
        // Offer A starts free at 0 micros and then costs 4990000. B and C cost 2990000 each. The
        // lowest non-zero price, 2.99, is shared by B and C, and B is expected, so among equal
        // prices the earlier offer wins. A is not taken for its free phase.
        PlayStoreStandIn.products += ProductDetails(JSONObject("""{"productId":"vip_trial","type":"subs","subscriptionOfferDetails":[
            {"offerToken":"A","pricingPhases":[{"formattedPrice":"free","priceAmountMicros":0},{"formattedPrice":"$4.99","priceAmountMicros":4990000}]},
            {"offerToken":"B","pricingPhases":[{"formattedPrice":"$2.99","priceAmountMicros":2990000}]},
            {"offerToken":"C","pricingPhases":[{"formattedPrice":"$2.99","priceAmountMicros":2990000}]}]}"""))
        QueryAndPurchase(activity, "vip_trial", "subs", "", { _, _, _, _ -> }).invoke()
        Host.runUntil { PlayStoreStandIn.lastBuyExtras != null }
        // The chosen offer token reaches the store in the buy extras.
        assertEquals(arrayListOf("B"), PlayStoreStandIn.lastBuyExtras!!.getStringArrayList("SKU_OFFER_ID_TOKEN_LIST"))
    }

    @Test
    fun acknowledgeRetryCodes() {
        launch()
        val purchase = PlayStoreStandIn.holdPurchase("vip_weekly", "subs", true)
        var notOwned = false
        // Code 5 calls the not-owned callback and sends nothing to Unity.
        AcknowledgeRetryCallback(purchase) { notOwned = true }.invoke(5)
        assertTrue(notOwned)
        assertTrue(Host.unity("OnPurchaseCallBack").isEmpty())
        // Code 6 reports failure instead: 0 for the purchase and VIP off.
        AcknowledgeRetryCallback(purchase) { }.invoke(6)
        assertEquals(listOf("0"), Host.unity("OnPurchaseCallBack"))
        assertEquals("0", Host.unity("OnVipChange").last())
    }

    @Test
    fun skuPricesAreSentOnlyOnTheSecondAnswer() {
        // Both listeners share the counter and the price map, as the two product queries do.
        val counter = Ref.IntRef()
        val prices = HashMap<String?, String?>()
        val ok = BillingResult(0, "")
        val coins = ProductDetails(JSONObject("""{"productId":"coins_pack","type":"inapp","oneTimePurchaseOfferDetails":{"formattedPrice":"$0.99"}}"""))
        // On the first answer, prices are collected but nothing is sent.
        SkuPriceListener(counter, prices).onProductDetailsResponse(ok, arrayListOf(coins))
        assertTrue(Host.unity("OnLocalSkuPriceCallBack").isEmpty())
        // The second answer, even with an empty list, sends the collected map.
        SkuPriceListener(counter, prices).onProductDetailsResponse(ok, arrayListOf())
        assertEquals(listOf("{\"coins_pack\":\"$0.99\"}"), Host.unity("OnLocalSkuPriceCallBack"))
        // A counter already at 1 with an empty price map adds no message, so the count stays at
        // one.
        SkuPriceListener(Ref.IntRef().apply { element = 1 }, HashMap()).onProductDetailsResponse(ok, arrayListOf())
        assertEquals(1, Host.unity("OnLocalSkuPriceCallBack").size)
    }
}
