package ca.sytera.license

import android.content.Intent
import android.view.View
import android.widget.GridLayout
import ca.sytera.license.questionsforcategory.CheckingAnswersHelper.getTrueAnswer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class ExamTest : AppTest() {

    private fun startExam(category: String): ExamActivity {
        launch()
        open(ModeActivity::class.java, category).click(R.id.exam)
        return open(ExamActivity::class.java)
    }

    /** The row of the question on screen. */
    private fun ExamActivity.row() = ChoosedValues.questions.first { it[5] == text(view(R.id.question)) }

    private fun ExamActivity.answerRight() {
        tap(getTrueAnswer(row()))
        click(R.id.submit)
    }

    private fun visible(activity: ExamActivity, id: Int) = activity.view<View>(id).visibility == View.VISIBLE

    @Test
    fun anExamScoresTheAnswersReplaysTheSkippedQuestionsAndEndsOnTheResult() {
        val exam = startExam("lr")
        assertEquals(app.getString(R.string.exam_description), alertMessage())
        assertEquals("Licence renewal", text(exam.view(R.id.actual_category2)))
        assertEquals("24:59", text(exam.view(R.id.exam_time2)))

        // a wrong answer: marked, with the handbook section, and no point
        val first = exam.row()
        exam.tap((getTrueAnswer(first) + 1) % 3)
        exam.click(R.id.submit)
        assertEquals("Driver's handbook, Section ${first[18]}.", text(exam.view(R.id.section_info)))
        assertTrue(visible(exam, R.id.next_question) && !visible(exam, R.id.submit) && !visible(exam, R.id.skip_question))
        exam.click(R.id.next_question)

        // an answer tapped before skipping does not count; the replay does
        exam.tap(getTrueAnswer(exam.row()))
        val skipped = (1..3).map { exam.row().also { exam.click(R.id.skip_question) } }
        assertTrue(!visible(exam, R.id.skip_question))

        // changing the tapped answer replaces its points instead of adding them up
        val right = getTrueAnswer(exam.row())
        for (answer in listOf(right, (right + 1) % 3, right)) exam.tap(answer)
        exam.click(R.id.submit)
        repeat(13) { exam.answerRight() }
        assertEquals(18, ChoosedValues.questions.size)
        assertEquals(18, ChoosedValues.questions.map { it[0] }.toSet().size)

        for (question in skipped) {
            assertEquals(question, exam.row())
            exam.answerRight()
        }
        val result = nextIntent()!!
        assertEquals(ExamFinishedActivity::class.java.name, result.component!!.className)
        assertEquals(17, result.getIntExtra("points", -1))
        assertTrue(exam.isFinishing)
    }

    @Test
    fun aSkippedQuestionIsReplayedWhenThePoolHasRunOut() {
        launch()
        // a pool of exactly the 18 questions of a renewal exam
        ChoosedValues.x1Saved = false
        ChoosedValues.sheet = ChoosedValues.sheet!!.take(18)
        open(ModeActivity::class.java, "lr").click(R.id.exam)
        val exam = open(ExamActivity::class.java)
        val skipped = exam.row().also { exam.click(R.id.skip_question) }
        repeat(17) { exam.answerRight() }
        assertEquals(skipped, exam.row())
        assertEquals(18, ChoosedValues.questions.size)
    }

    @Test
    fun aQuestionMovesOnAfterSevenMinutesAndTheExamEndsAfterTwentyFiveMinutes() {
        val exam = startExam("pl")
        val first = exam.row()
        idleFor(TimeUnit.MINUTES.toMillis(7))
        assertNotEquals(first, exam.row())
        assertEquals(null, nextIntent())
        // the clock counts 1500 one-second ticks; Robolectric's frames stretch each by some 15 ms
        idleFor(TimeUnit.MINUTES.toMillis(19))
        val result = nextIntent()!!
        assertEquals(ExamFinishedActivity::class.java.name, result.component!!.className)
        assertEquals(0, result.getIntExtra("points", -1))
        assertEquals(4, ChoosedValues.questions.size)
    }

    @Test
    fun provisionalAndAdultExamsDrawTheirNumberOfQuestions() {
        for ((category, count) in listOf("pl" to 46, "aol" to 36)) {
            val exam = startExam(category)
            while (!exam.isFinishing) exam.answerRight()
            assertEquals(count, ChoosedValues.questions.size)
            assertEquals(count, nextIntent()!!.getIntExtra("points", -1))
        }
    }

    @Test
    fun theResultShowsThePointsAndItsButtonsLeadOn() {
        startExam("lr").click(R.id.finish_exam)
        val result = open(ExamFinishedActivity::class.java)
        assertEquals("Points: 0/74", text(result.view(R.id.points_sum)))
        assertEquals("Result: failed", text(result.view(R.id.exam_result)))
        assertEquals(app.getString(R.string.summary_description_rl), text(result.view(R.id.summary_description)))

        result.click(R.id.checkAnswers)
        assertEquals(app.getString(R.string.buy_availability), alertMessage())
        assertEquals(1, ChoosedValues.learningAfterBilling)
        for ((button, screen) in listOf(R.id.nextExam to ExamActivity::class.java,
                R.id.learning to LearningMenuActivity::class.java, R.id.menu to ChoosingCategoryActivity::class.java)) {
            result.click(button)
            assertEquals(screen.name, nextIntent()!!.component!!.className)
        }
    }

    @Test
    fun eachCategoryPassesFromItsOwnMark() {
        launch()
        for ((category, mark) in listOf("pl" to 38, "aol" to 30, "lr" to 15)) {
            for ((points, result) in listOf(mark - 1 to "failed", mark to "passed")) {
                val intent = Intent(app, ExamFinishedActivity::class.java).putExtra("category", category).putExtra("points", points)
                val screen = Robolectric.buildActivity(ExamFinishedActivity::class.java, intent).setup().get()
                assertEquals("$category $points", "Result: $result", text(screen.view(R.id.exam_result)))
            }
        }
    }

    @Test
    fun aPaidReviewShowsEachQuestionWithTheChosenAnswerAndAGridOfResults() {
        launch()
        subscribe("lr")
        open(ModeActivity::class.java, "lr").click(R.id.exam)
        val exam = open(ExamActivity::class.java)
        exam.answerRight()
        val second = exam.row()
        val wrong = (getTrueAnswer(second) + 1) % 3
        exam.tap(wrong)
        exam.click(R.id.submit)
        exam.click(R.id.finish_exam)
        open(ExamFinishedActivity::class.java).click(R.id.checkAnswers)

        val review = open(CheckingAnswersActivity::class.java)
        assertEquals(app.getString(R.string.checking_answers_info), alertMessage())
        assertEquals("1 from 2", text(review.view(R.id.question_number3)))
        val grid = review.view<GridLayout>(R.id.answers)
        grid.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), (0..2).map { grid.getChildAt(it).visibility })
        assertEquals(R.drawable.green_bg, shadowOf(grid.getChildAt(0).background).createdFromResId)
        assertNotEquals(R.drawable.green_bg, shadowOf(grid.getChildAt(1).background).createdFromResId)

        review.click(R.id.visibilityChange)
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(app.getString(R.string.question_handling), text(review.view(R.id.visibilityChange)))
        grid.getChildAt(1).performClick()
        idle()
        assertEquals("2 from 2", text(review.view(R.id.question_number3)))
        review.click(R.id.visibilityChange)
        assertEquals(View.INVISIBLE, grid.visibility)
        assertEquals(View.VISIBLE, review.view<View>(R.id.little_middle).visibility)

        val letters = rows(review.view(R.id.list)).map { shadowOf(it.findViewById<View>(R.id.letter).background).createdFromResId }
        assertEquals(R.drawable.button_bg_accent, letters[wrong])
        review.click(R.id.check_answer)
        assertTrue(rows(review.view(R.id.list)).all { it.findViewById<View>(R.id.letter_after).visibility == View.VISIBLE })
        review.click(R.id.remember)
        assertEquals(listOf(second[0].toInt()), ChoosedValues.difficultQuestions)
        review.click(R.id.previous_question)
        assertEquals("1 from 2", text(review.view(R.id.question_number3)))
        review.click(R.id.next_question)
        assertEquals("2 from 2", text(review.view(R.id.question_number3)))
    }
}
