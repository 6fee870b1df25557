/*
 * Records answers for exam or learning sessions in shared ChoosedValues lists, one entry per
 * question, and reports answer scoring through EventBus.
 */
package ca.sytera.license.Results

import ca.sytera.license.ChoosedValues
import ca.sytera.license.bus.AnswerPointsEvent
import org.greenrobot.eventbus.EventBus

object ResultsHelper {


	/**
	 * Does nothing unless exam or learning is set; exam takes precedence when both are.
	 */
	fun saveQuestionAndAnswer(
		row: Array<String>,
		answerPoints: Int,
		itemPosition: Int,
		exam: Boolean,
		learning: Boolean
	) {
		if (exam || learning) {
			val element = ResultElement(row, answerPoints, itemPosition)
			val questionsAndAnswers: MutableList<ResultElement> = if (exam)
			ChoosedValues.questionsAndAnswers
			else ChoosedValues.learningAnswers
			// Replace any earlier answer to the same question
			val list = ArrayList<ResultElement>()
			// Questions are matched by row[0], so a new answer replaces the old one instead of
			// adding a duplicate, and moves to the list's end.
			for (earlierAnswer in questionsAndAnswers) {
				if (!row[0].contentEquals(earlierAnswer.row[0])) list.add(earlierAnswer)
			}
			list.add(element)
			if (exam) ChoosedValues.questionsAndAnswers = list
			else ChoosedValues.learningAnswers = list
		}
	}

    fun clearAnswersList() {
		ChoosedValues.questionsAndAnswers = ArrayList<ResultElement>()
	}

    /**
     * Points stay zero unless itemPosition equals trueAnswer; the event is posted either way.
     */
    fun checkAnswer(itemPosition: Int, trueAnswer: Int, questionPoints: Int) {
        val event: AnswerPointsEvent = AnswerPointsEvent(0, itemPosition, trueAnswer)
        if (itemPosition == trueAnswer) event.points = questionPoints
        EventBus.getDefault().post(event)
    }
}
