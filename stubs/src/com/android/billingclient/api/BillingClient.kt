// Stand-in for Google Play Billing (com.android.billingclient:billing): the real client only talks
// to the Play Store's billing service on a device, which is not rebuilt here. It holds only the
// members the app calls. It connects, lists the store's subscriptions with their prices, and holds
// no purchase: the app stays unpaid. Only a test's own call to grantPurchases lets the next billing
// flow end in a purchase, which acknowledgePurchase then acknowledges.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set

    private val main = Handler(Looper.getMainLooper())

    /**
     * This stub sets isReady at once and reports OK on every call, and it never calls
     * onBillingServiceDisconnected. The real client binds to the Play Store service asynchronously
     * and can report a failed setup or a lost connection.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) {
        val held = purchases.filter { it.type == params.productType }.toMutableList()
        main.post { responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), held) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        val details = params.skusList.filter { catalog.containsKey(it) }
            .map { SkuDetails(it, params.type, catalog.getValue(it)) }.toMutableList()
        main.post { responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /**
     * No purchase screen is shown: unless grantPurchases is on, the listener gets USER_CANCELED at
     * once. The real client opens the Play purchase flow, where the user chooses.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!grantPurchases) {
            main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
            return BillingResult(BillingResponseCode.OK)
        }
        val sku = params.skuDetails
        val purchase = Purchase(sku.sku, sku.type, "token-${sku.sku}-${purchases.size + 1}")
        purchases.add(purchase)
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase)) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases.firstOrNull { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        val code = if (purchase == null) BillingResponseCode.ITEM_UNAVAILABLE else BillingResponseCode.OK
        main.post { responseListener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    companion object {
        /** The store's subscriptions and their prices. */
        private val catalog = mapOf("casubsweek" to "CA$1.99", "casubsmonth" to "CA$5.99")

        /** The purchases of this device's account; none until a granted billing flow adds one. */
        private val purchases = mutableListOf<Purchase>()

        private var grantPurchases = false

        /** For tests only: billing flows launched from now on end in a purchase (or, false, unpaid). */
        fun grantPurchases(grant: Boolean) {
            grantPurchases = grant
            if (!grant) purchases.clear()
        }

        /**
         * The context is ignored in this stub, while the real builder is tied to the given
         * context.
         */
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int) {
    override fun toString() = "BillingResult(responseCode=$responseCode)"
}

class Purchase internal constructor(val sku: String, internal val type: String, val purchaseToken: String) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set
}

class SkuDetails internal constructor(val sku: String, val type: String, val price: String)

class SkuDetailsParams private constructor(val skusList: List<String>, val type: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = ""
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
