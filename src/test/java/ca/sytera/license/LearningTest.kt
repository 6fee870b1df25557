package ca.sytera.license

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import ca.sytera.license.questionsforcategory.CheckingAnswersHelper
import ca.sytera.license.questionsforcategory.QuestionsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

class LearningTest : AppTest() {

    /** From the learning menu, the free section 2. */
    private fun learnSection2(): ActivityController<LearningActivity> {
        launch()
        val menu = open(LearningMenuActivity::class.java, "pl")
        idleFor(400)
        rows(menu.view(R.id.lists))[2].performClick()
        val learning = Robolectric.buildActivity(LearningActivity::class.java, nextIntent()).setup()
        idle()
        return learning
    }

    private fun LearningActivity.number() = text(view<TextView>(R.id.question_number3))

    private fun LearningActivity.type(number: String) {
        view<EditText>(R.id.edit_number).apply { setText(number) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    @Test
    fun aQuestionShowsWithItsPictureAndAnswersIsCheckedAndTheLearnerMovesOn() {
        val learning = learnSection2().get()
        val row = QuestionsHelper.s2List[0]
        assertEquals("1 from 10", learning.number())
        assertEquals(row[5], text(learning.view(R.id.question)))
        val photo = learning.view<View>(R.id.photo)
        idleUntil("the picture") { photo.visibility == View.VISIBLE }

        val list = learning.view<ListView>(R.id.list)
        assertEquals(listOf(row[6], row[7], row[8]), rows(list).map { text(it.findViewById(R.id.text)) })
        val right = CheckingAnswersHelper.getTrueAnswer(row)
        learning.tap((right + 1) % 3)
        learning.click(R.id.check_answer)
        val marked = rows(list)
        assertTrue(marked.all { it.findViewById<View>(R.id.letter_after).visibility == View.VISIBLE })
        assertNull(list.onItemClickListener)

        learning.click(R.id.law)
        assertEquals("Driver's handbook, Section 2.", alertMessage())
        learning.click(R.id.explanation)
        assertEquals(row[24], alertMessage())

        learning.click(R.id.previous_question)
        assertEquals("1 from 10", learning.number())
        learning.click(R.id.next_question)
        assertEquals("2 from 10", learning.number())
        assertEquals(QuestionsHelper.s2List[1][5], text(learning.view(R.id.question)))
        learning.type("10")
        assertEquals("10 from 10", learning.number())
        learning.click(R.id.next_question)
        assertEquals("10 from 10", learning.number())
    }

    @Test
    fun theNumberFieldTakesOnlyANumberOfTheList() {
        val learning = learnSection2().get()
        learning.type("4")
        for (wrong in listOf("0", "11", "123456")) {
            learning.type(wrong)
            assertEquals("4 from 10", learning.number())
            assertEquals("", learning.view<EditText>(R.id.edit_number).text.toString())
        }
    }

    @Test
    fun thePositionAndTheDifficultQuestionsAreKeptForTheNextVisit() {
        val first = learnSection2()
        first.get().type("6")
        first.get().click(R.id.remember)
        assertEquals(app.getString(R.string.tough_added), alertMessage())
        first.pause().stop()
        assertEquals(listOf(QuestionsHelper.s2List[5][0].toInt()), ChoosedValues.difficultQuestions)
        assertTrue(prefs().getString("lastQuestions", "")!!.startsWith("[0,0,5,"))

        val again = Robolectric.buildActivity(LearningActivity::class.java, Intent(app, LearningActivity::class.java)
            .putExtra("category", "pl")).setup().get()
        idle()
        assertEquals("6 from 10", again.number())
    }

    @Test
    fun backFromLearningShowsTheSummaryOfTheSessionOnTheModeScreen() {
        val controller = learnSection2()
        val learning = controller.get()
        val right = CheckingAnswersHelper.getTrueAnswer(QuestionsHelper.s2List[0])
        learning.tap(right)
        learning.click(R.id.next_question)
        learning.tap((CheckingAnswersHelper.getTrueAnswer(QuestionsHelper.s2List[1]) + 1) % 3)
        learning.click(R.id.next_question)
        learning.onBackPressed()
        controller.pause().stop()
        open(ModeActivity::class.java)
        idleFor(400)
        assertEquals(
            "Correct answers: 1\n(33% of the displayed questions)\n\n" +
                "Wrong answers: 1\n(33% of the displayed questions)\n\n" +
                "Not answered: 1\n(33% of the displayed questions)\n\n" +
                "Questions displayed: 3\n\nQuestions in this range: 10\n\nLast question: 3", alertMessage()
        )
        assertTrue(ChoosedValues.learningAnswers.isEmpty() && ChoosedValues.learningQuestions.isEmpty())
    }

    @Test
    fun aQuestionWithAVideoShowsNoPictureAndNoLoadingBar() {
        launch()
        rows(open(LearningMenuActivity::class.java, "pl").view(R.id.lists))[2].performClick()
        QuestionsHelper.finalList[0][14] = "clip.mp4"
        val layout = open(LearningActivity::class.java).view<ViewGroup>(R.id.learning_layout)
        assertEquals(View.GONE, layout.findViewById<View>(R.id.photo).visibility)
        assertTrue((0 until layout.childCount).none { layout.getChildAt(it).let { bar -> bar is ProgressBar && bar.visibility == View.VISIBLE } })
    }

    @Test
    fun aPictureThatFailsFourTimesIsReportedByMail() {
        launch()
        System.setProperty("firebase.storage.bucket", File(app.cacheDir, "no-pictures").path)
        rows(open(LearningMenuActivity::class.java, "pl").view(R.id.lists))[2].performClick()
        open(LearningActivity::class.java)
        val message = app.getString(R.string.base_update) + "\nsign_stop.jpg"
        idleUntil("the report alert") { alertMessage() == message }

        alert()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val chooser = nextIntent()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("caquestionsx1.csv sign_stop.jpg", mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun difficultQuestionsAreAddedOnceInOrderAndRemovedInDifficultMode() {
        val learning = learnSection2().get()
        for (number in listOf("6", "2", "6")) {
            learning.type(number)
            learning.click(R.id.remember)
        }
        val (second, sixth) = listOf(QuestionsHelper.s2List[1][0].toInt(), QuestionsHelper.s2List[5][0].toInt())
        assertEquals(listOf(second, sixth), ChoosedValues.difficultQuestions)

        subscribe()
        val menu = open(LearningMenuActivity::class.java, "pl")
        val row = rows(menu.view(R.id.lists))[15]
        assertEquals("Difficult questions", text(row.findViewById(R.id.description)))
        row.performClick()
        val difficult = open(LearningActivity::class.java)
        assertEquals(app.getString(R.string.remove), text(difficult.view(R.id.remember)))
        difficult.click(R.id.remember)
        assertEquals(app.getString(R.string.tough_removed), alertMessage())
        assertEquals(listOf(sixth), ChoosedValues.difficultQuestions)
        assertEquals(R.drawable.light_red_bg,
            shadowOf(difficult.view<View>(R.id.question_number3).background).createdFromResId)
    }
}
