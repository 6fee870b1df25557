package ca.sytera.license

import android.content.DialogInterface
import android.webkit.WebView
import ca.sytera.license.billing.BillingActivity2
import ca.sytera.license.billing.BillingHelper
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BillingTest : AppTest() {

    private fun billingFromTheThirdExam(): BillingActivity2 {
        launch()
        prefs().edit().putInt("examCount", 2).commit()
        open(ModeActivity::class.java, "aol").click(R.id.exam)
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return open(BillingActivity2::class.java).also { idleFor(200) }
    }

    @Test
    fun theProductsAreListedAndOnlyAGrantedPurchasePaysAndOpensTheExam() {
        val billing = billingFromTheThirdExam()
        val products = rows(billing.view(R.id.products))
        assertEquals(listOf("CA$1.99 / week", "CA$5.99 / month"), products.map { text(it.findViewById(R.id.price)) })

        products[1].performClick()
        idle()
        assertNull(nextIntent())
        assertFalse(BillingHelper.isAvailableToUseNow() || billing.isFinishing)

        BillingClient.grantPurchases(true)
        products[1].performClick()
        idle()
        val exam = nextIntent()!!
        assertEquals(ExamActivity::class.java.name, exam.component!!.className)
        assertEquals("aol", exam.getStringExtra("category"))
        assertTrue(BillingHelper.isAvailableToUseNow() && billing.isFinishing)
    }

    @Test
    fun thePrivacyPolicyLinkShowsThePolicyPage() {
        billingFromTheThirdExam().click(R.id.privacyPolicy)
        val policy = open(PrivacyPolicyActivity::class.java)
        assertEquals("https://policy-host.example/dpolicy.html",
            shadowOf(policy.view<WebView>(R.id.web_view)).lastLoadedUrl)
        policy.onBackPressed()
        assertTrue(policy.isFinishing)
    }
}
