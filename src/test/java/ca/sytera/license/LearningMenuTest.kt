package ca.sytera.license

import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.ListView
import android.widget.TextView
import ca.sytera.license.billing.BillingActivity2
import ca.sytera.license.billing.BillingHelper
import ca.sytera.license.questionsforcategory.InitLearningMenuAdapter
import ca.sytera.license.questionsforcategory.QuestionsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LearningMenuTest : AppTest() {

    @Test
    fun theMenuWaitsForTheSheetListsItsSectionsAndOnlySectionTwoIsFreeWhenUnpaid() {
        val menu = open(LearningMenuActivity::class.java, "pl")
        val list = menu.view<ListView>(R.id.lists)
        assertTrue(list.adapter is InitLearningMenuAdapter)
        launch()
        idleFor(400)
        val rows = rows(list)
        assertEquals(listOf("All questions") + (1..14).map { "Section $it." },
            rows.map { text(it.findViewById(R.id.description)) })
        assertEquals(listOf(127, 9, 10) + List(12) { 9 },
            rows.map { text(it.findViewById(R.id.size)).trim('(', ')').toInt() })
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.free).visibility)
        assertEquals(Color.GREEN, rows[2].findViewById<TextView>(R.id.size).currentTextColor)
        assertEquals(Color.RED, rows[3].findViewById<TextView>(R.id.size).currentTextColor)

        // payment status not known yet: the checking alert, then the buy alert once it is
        rows[3].performClick()
        idle()
        assertEquals(app.getString(R.string.checking_payment), alertMessage())
        BillingHelper.checkSubs(app)
        idle()
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.buy_availability), alertMessage())
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("pl", open(BillingActivity2::class.java).intent.getStringExtra("category"))
        assertEquals(0, ChoosedValues.learningAfterBilling)

        rows[2].performClick()
        assertEquals(QuestionsHelper.s2List, QuestionsHelper.finalList)
        open(LearningActivity::class.java)
        assertTrue(menu.isFinishing)
    }

    @Test
    fun aPaidLearnerWhoTapsARowOfflineCanStillOpenAnotherOnline() {
        launch()
        subscribe()
        open(ModeActivity::class.java, "pl").click(R.id.learning)
        val rows = rows(open(LearningMenuActivity::class.java).also { idleFor(400) }.view(R.id.lists))
        ChoosedValues.internet = false
        rows[0].performClick()
        assertEquals(app.getString(R.string.internet_access_needed), alertMessage())
        ChoosedValues.internet = true
        rows[3].performClick()
        open(LearningActivity::class.java)
        assertEquals(9, QuestionsHelper.finalList.size)
    }
}
