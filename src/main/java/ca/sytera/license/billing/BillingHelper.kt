/*
 * Checks whether a subscription has been bought and acknowledges new ones. checkSubs opens its own
 * BillingClient and, on successful setup, queryPurchasesFromNet scans subscription purchases,
 * setting ChoosedValues.isAvailable for acknowledged ones and acknowledging the rest. After the
 * scan it closes the connection, sets goLearning and posts GoLearning so waiting screens can move
 * on.
 */
package ca.sytera.license.billing

import android.content.Context
import ca.sytera.license.ChoosedValues
import ca.sytera.license.bus.GoLearning
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import org.greenrobot.eventbus.EventBus

object BillingHelper: PurchasesUpdatedListener {

	/**
	 * Subscription ids queried for offers; ProductsAdapter labels index 1 as monthly and the other
	 * as weekly.
	 */
	val skuSubsList = listOf("casubsweek", "casubsmonth")

	/**
	 * Reads the flag set by a purchase check or a successful acknowledgement.
	 */
	fun isAvailableToUseNow() = ChoosedValues.isAvailable

    fun checkSubs(context: Context) {

        val client = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // Setup failure or disconnect only logs, so in those cases no GoLearning event is posted.
        client.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    println("BILLING | startConnection | RESULT OK")
                    queryPurchasesFromNet(client)
                } else {
                    println("BILLING | startConnection | RESULT: ${billingResult}.responseCode")
                }
            }

            override fun onBillingServiceDisconnected() {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }

        })
    }

    /**
     * Purchase updates from this client are ignored; this object only serves as the required
     * listener.
     */
    override fun onPurchasesUpdated(p0: BillingResult, p1: MutableList<Purchase>?) {

    }

    internal fun queryPurchasesFromNet(billingClient: BillingClient) {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
        billingClient.queryPurchasesAsync(queryPurchasesParams.build())
        { _, purchasesList ->
            for (purchase in purchasesList) {
                //if item is purchased
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged) {
                    ChoosedValues.isAvailable = true
                }
                else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                    acknowledgePurchase(purchase, billingClient)
                }
            }
            // GoLearning is posted even when no purchase was found, so listeners learn the check
            // finished.
            billingClient.endConnection()
            // The payment status is known now, whether paid or not.
            ChoosedValues.goLearning = true
            EventBus.getDefault().post(GoLearning())
        }
    }

    /**
     * Acknowledges by purchase token; the result goes to ackPurchaseListener.
     */
    fun acknowledgePurchase(purchase: Purchase, billingClient: BillingClient) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseListener())
    }

    /**
     * Only an OK acknowledgement unlocks access and sets goLearning; failures change nothing.
     */
    fun ackPurchaseListener(): AcknowledgePurchaseResponseListener =
        AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                ChoosedValues.isAvailable = true
                ChoosedValues.goLearning = true
            }
        }

}
