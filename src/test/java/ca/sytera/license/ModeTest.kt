/*
 * Robolectric tests of the mode screen, run through the helpers of AppTest. Each test starts the
 * app with launch, may seed the shared preferences or a subscription, opens ModeActivity for a
 * category and clicks its views. It then checks the ChoosedValues globals, the alert text and the
 * next started intent. ChoosedValues is state shared across steps, so the order of clicks and
 * checks inside a test matters: later asserts read what earlier steps left there.
 */
package ca.sytera.license

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import ca.sytera.license.billing.BillingHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ModeTest : AppTest() {

    @Test
    fun modeReadsThePrefsLearnsItIsUnpaidAndItsButtonsOpenTheirScreens() {
        val chooser = launch()
        // The preferences are written after launch but before ModeActivity opens, so the asserts
        // below show that the mode screen reads examCount and firstExam when it starts.
        prefs().edit().putInt("examCount", 1).putBoolean("firstExam", false).commit()
        chooser.click(R.id.aol)
        val mode = open(ModeActivity::class.java)
        assertEquals(1, ChoosedValues.examCount)
        assertFalse(ChoosedValues.firstExam)
        assertTrue(ChoosedValues.goLearning)
        // No subscribe call has been made here, so billing must report the app as not usable yet.
        assertFalse(BillingHelper.isAvailableToUseNow())

        mode.click(R.id.exam_instruction)
        assertEquals(app.getString(R.string.exam_description), alertMessage())
        mode.click(R.id.changeCategory)
        assertEquals(ChoosingCategoryActivity::class.java.name, nextIntent()!!.component!!.className)
        // Back from the mode screen is expected to restart the category chooser with
        // FLAG_ACTIVITY_CLEAR_TASK set, not just to pop back to it.
        mode.onBackPressed()
        val back = nextIntent()!!
        assertEquals(ChoosingCategoryActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        mode.click(R.id.learning)
        assertEquals("aol", open(LearningMenuActivity::class.java).intent.getStringExtra("category"))
        // Starting learning also finishes the mode screen, so a fresh ModeActivity is opened for
        // the exam check below.
        assertTrue(mode.isFinishing)

        val mode2 = open(ModeActivity::class.java, "aol")
        mode2.click(R.id.exam)
        assertEquals("aol", open(ExamActivity::class.java).intent.getStringExtra("category"))
    }

    @Test
    fun ratePromptOfAPaidUserLeadsToTheStoreOrToAFeedbackMail() {
        launch()
        subscribe()
        // 86400000 ms is one day, so the first exam is dated four days back; together with the
        // subscription, this makes the rate prompt show and hides the exam instruction.
        prefs().edit().putLong("firstExamMilis", System.currentTimeMillis() - 4 * 86400000L).commit()
        val mode = open(ModeActivity::class.java, "pl")
        val prompt = mode.view<View>(R.id.rate_prompt)
        assertEquals(View.VISIBLE, prompt.visibility)
        assertEquals(View.GONE, mode.view<View>(R.id.exam_instruction).visibility)

        // The first yes only changes the question text; the second yes sends the store intent,
        // marks the app rated and hides the prompt.
        mode.click(R.id.yes)
        assertEquals(app.getString(R.string.give_5_stars), text(mode.view<TextView>(R.id.are_you_satisfied)))
        mode.click(R.id.yes)
        val store = nextIntent()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=ca.sytera.license"), store.data)
        assertTrue(ChoosedValues.rated)
        assertEquals(View.GONE, prompt.visibility)

        // rated: a later start does not ask again
        assertEquals(View.GONE, open(ModeActivity::class.java, "pl").view<View>(R.id.rate_prompt).visibility)

        // rated is cleared by hand so the prompt shows again, this time to check the no branch,
        // which already marks the app rated before any mail is sent.
        ChoosedValues.rated = false
        val mode2 = open(ModeActivity::class.java, "pl")
        mode2.click(R.id.no)
        assertTrue(ChoosedValues.rated)
        assertEquals(app.getString(R.string.mail_sending), text(mode2.view<TextView>(R.id.are_you_satisfied)))
        mode2.click(R.id.yes)
        // The started intent is a wrapper whose EXTRA_INTENT holds the ACTION_SEND mail addressed
        // to the app's email_address string.
        val mail = nextIntent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(app.getString(R.string.email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }

    @Test
    fun aPaidExamIsNotCountedButTheThirdUnpaidExamAsksForASubscription() {
        launch()
        // Each run clicks exam and takes ExamActivity through setup, pause and stop, which is
        // expected to count one unpaid exam, giving examCount 2 after the loop.
        repeat(2) {
            open(ModeActivity::class.java, "lr").click(R.id.exam)
            Robolectric.buildActivity(ExamActivity::class.java, nextIntent()).setup().pause().stop()
        }
        val mode = open(ModeActivity::class.java, "lr")
        assertEquals(2, ChoosedValues.examCount)
        // The third unpaid exam shows the buy_availability alert, sets learningAfterBilling to 3
        // and starts no activity.
        mode.click(R.id.exam)
        assertEquals(app.getString(R.string.buy_availability), alertMessage())
        assertEquals(3, ChoosedValues.learningAfterBilling)
        assertEquals(null, nextIntent())

        subscribe("lr")
        val paid = open(ModeActivity::class.java, "lr")
        paid.click(R.id.exam)
        Robolectric.buildActivity(ExamActivity::class.java, nextIntent()).setup().pause().stop()
        // After a subscription for "lr", one paid exam run is expected to leave examCount at 0.
        assertEquals(0, ChoosedValues.examCount)
    }
}
