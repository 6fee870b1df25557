/*
 * Shows subscription offers and runs the Play Billing purchase flow. onCreate starts a
 * BillingClient connection; once setup succeeds the subscription details are queried and a
 * placeholder list is swapped for a ProductsAdapter whose row clicks launch the billing flow. A
 * successful purchase opens the screen chosen by ChoosedValues.learningAfterBilling, acknowledges
 * the purchases and closes this activity. Leaving the screen in onStop also ends the connection
 * and finishes it.
 */
package ca.sytera.license.billing

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import ca.sytera.license.CheckingAnswersActivity
import ca.sytera.license.ChoosedValues
import ca.sytera.license.ExamActivity
import ca.sytera.license.LearningActivity
import ca.sytera.license.PrivacyPolicyActivity
import ca.sytera.license.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class BillingActivity2 : AppCompatActivity(), PurchasesUpdatedListener {


    /**
     * Filled from the required "category" extra and passed on to the next screen after purchase.
     */
    var category: String = ""

    private lateinit var billingClient:BillingClient
    private lateinit var productsAdapter: ProductsAdapter
    /**
     * Counts connection attempts, starting at 1 for the initial startConnection.
     */
    private var tries = 1



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val billingActivity = this
        // Posted rather than run now because the layout holding R.id.products is only set in
        // onStart; shows loading rows until real offers arrive.
        Handler(Looper.getMainLooper()).post {
            billingActivity.findViewById<ListView>(R.id.products).adapter = InitProductsAdapter(applicationContext)
        }

        setupBillingClient()
        // Throws if the launching intent has no "category" extra.
        category = intent.getStringExtra("category")!!
    }

    override fun onStart() {
        super.onStart()
        // The layout is set here, not in onCreate, and the window is stretched to fill the screen.
        setContentView(R.layout.activity_billing2)

        val wp:WindowManager.LayoutParams = window.getAttributes();
        wp.height = WindowManager.LayoutParams.MATCH_PARENT
        wp.width = WindowManager.LayoutParams.MATCH_PARENT
        window.setAttributes(wp);
    }
    override fun onStop() {
        super.onStop()
        // Ends the connection and finishes, so a later visit recreates the activity and its
        // client.
        billingClient.endConnection()
        finish()
    }

    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        val billingClientStateListener = object : BillingClientStateListener {
           override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Initialize available products
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    println("BILLING | startConnection | RESULT OK")
                    onLoadProductsClicked()
                } else {
                    println("BILLING | startConnection | RESULT: ${billingResult}.responseCode")
                }
            }

            override fun onBillingServiceDisconnected() {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
                // Retry the connection a limited number of times
                if (tries < 3 && billingClient.isReady == false) {
                    tries++
                    billingClient.startConnection(this)

                }
            }
        }
        billingClient.startConnection(billingClientStateListener)
    }

    /**
     * Queries details for the subscription ids in BillingHelper.skuSubsList; the callback fills
     * the list only on an OK response.
     */
    fun onLoadProductsClicked() {
        if (billingClient.isReady) {
            val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(BillingHelper.skuSubsList)
                .setType(BillingClient.ProductType.SUBS)
                .build()
            billingClient.querySkuDetailsAsync(skuDetailsParams
            ) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    println("querySkuDetailsAsync, responseCode: ${billingResult}.responseCode")
                    // The list is asserted non-null when the response is OK.
                    initProductAdapter(skuDetailsList!!)
                } else {
                    println("Can't querySkuDetailsAsync, responseCode: ${billingResult}.responseCode")
                }

            }
        } else {
            println("Billing Client not ready")
        }
    }



    private fun initProductAdapter(skuDetailsList: List<SkuDetails>) {

        // Each row click starts the Play purchase screen for that row's SkuDetails.
        productsAdapter = ProductsAdapter(this, skuDetailsList) {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(it)
                .build()
            billingClient.launchBillingFlow(this, billingFlowParams)
        }
        // Swapped in on the main thread after a 100 ms delay, replacing the placeholder adapter.
        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<ListView>(R.id.products).adapter = productsAdapter
        }, 100 )
    }

    /**
     * Only an OK result with a non-null list acts; cancellations and errors leave the screen open.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?,) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases!=null) {
            // learningAfterBilling 0 opens LearningActivity, 1 opens CheckingAnswersActivity, any
            // other value ExamActivity.
            val intent = if (ChoosedValues.learningAfterBilling == 0) Intent(this, LearningActivity::class.java)
                else if (ChoosedValues.learningAfterBilling == 1) Intent(this, CheckingAnswersActivity::class.java)
                else (Intent(this, ExamActivity::class.java))
            intent.putExtra("category", category)
            startActivity(intent)
            handlePurchases(purchases)
            finish()
        }
    }

    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged; pending ones are
     * skipped.
     */
    fun handlePurchases(purchases:List<Purchase>) {
        for(purchase in purchases) {
            //if item is purchased
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                BillingHelper.acknowledgePurchase(purchase, billingClient)
            }
        }
    }

    /**
     * The View parameter fits the signature of a layout onClick handler.
     */
    fun privacyPolicy(view: View) {
        startActivity(Intent(applicationContext, PrivacyPolicyActivity::class.java))
    }

}
