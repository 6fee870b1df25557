/*
 * Colors and wires the grid of answer cells in CheckingAnswersActivity. Because the cells may not
 * exist yet, setColorFilter and setGridAnswersColors re-post themselves every 300 ms until the
 * needed children are present, stopping once the activity is finishing or destroyed.
 * setGridAnswersColors shows one cell per entry of ChoosedValues.questions and makes each cell
 * post a DisplayQuestion event with its index on the default EventBus. Cells whose recorded answer
 * matches getTrueAnswer get the green background. middleButtonsVisibility swaps between the grid
 * and the manual question controls.
 */
package ca.sytera.license.questionsforcategory

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import ca.sytera.license.CheckingAnswersActivity
import ca.sytera.license.ChoosedValues
import ca.sytera.license.R
import ca.sytera.license.bus.DisplayQuestion
import org.greenrobot.eventbus.EventBus

object CheckingAnswersHelper {

    /**
     * Tints the cell at questionNumber in SRC_ATOP mode. API 29 and newer use
     * BlendModeColorFilter, and older versions use the PorterDuff overload.
     */
    fun setColorFilter(answers: GridLayout, color: Int, activity: CheckingAnswersActivity, questionNumber: Int) {

        if (activity.isFinishing || activity.isDestroyed) return

        // Grid cells may not exist yet. The call retries every 300 ms, with no limit, until the
        // cell is present or the activity is finishing or destroyed.
        if (answers.getChildAt(questionNumber) == null) {

            Handler().postDelayed({ setColorFilter(answers, color, activity, questionNumber) }, 300)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            answers.getChildAt(questionNumber).background.setColorFilter(BlendModeColorFilter(color, BlendMode.SRC_ATOP))
        }

        else answers.getChildAt(questionNumber).background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    fun removeColorFilters(answersGrid: GridLayout) {

        // Clears the tint on cells 0 through 31, 32 in all.
        for (i in 0..31) answersGrid.getChildAt(i).background.clearColorFilter()
    }

    fun setGridAnswersColors(answers: GridLayout, activity: CheckingAnswersActivity) {

        if (activity.isFinishing || activity.isDestroyed) return

        // Waits until both the first cell and the last needed cell exist before touching any of
        // them.
        if (answers.getChildAt(0) == null || answers.getChildAt(ChoosedValues.questions!!.size - 1) == null) {

            Handler().postDelayed({ setGridAnswersColors(answers, activity) }, 300)
            return
        }

        // Cells past questions.size keep whatever visibility they already had.
        for (i in 0 until ChoosedValues.questions!!.size) {

            answers.getChildAt(i).visibility = View.VISIBLE

            val button = answers.getChildAt(i)

            setListener(button, i)

            for (element in ChoosedValues.questionsAndAnswers!!) {

                // Rows are matched on their first column. Every matching recorded answer that is
                // correct sets the cell green.
                if (element.row[0].equals(ChoosedValues.questions!![i][0])) {

                    if (element.answer == getTrueAnswer(ChoosedValues.questions!![i])) {

                        answers.getChildAt(i).setBackgroundResource(R.drawable.green_bg)
                    }
                }
            }
        }
    }

    private fun setListener(button: View, questionNumber: Int) {

        button.setOnClickListener { EventBus.getDefault().post(DisplayQuestion(questionNumber)) }
    }

    /**
     * Maps column 13 of a row to an answer index: "A" or "T" gives 0, "B" or "N" gives 1, "C"
     * gives 2, and anything else gives -1.
     */
    fun getTrueAnswer(row: Array<out String?>): Int  = when (row[13]) {

            "T"  -> 0
            "N"  -> 1
            "A"  -> 0
            "B"  -> 1
            "C"  -> 2
            else -> -1
    }

    fun middleButtonsVisibility(answers: GridLayout, question_manual: View, visibilityChange: Button,
                                context: Context , question_number1: LinearLayout) {

        // A visible grid is hidden, the number and manual controls are shown, and the button reads
        // show_grid. Otherwise the reverse happens and the button reads question_handling.
        if (answers.visibility == View.VISIBLE) {

            answers.visibility = View.INVISIBLE
            question_number1.visibility = View.VISIBLE
            question_manual.visibility = View.VISIBLE
            visibilityChange.text = context.getString(R.string.show_grid)
        }

        else {

            answers.visibility = View.VISIBLE
            question_number1.visibility = View.INVISIBLE
            question_manual.visibility = View.INVISIBLE
            visibilityChange.text = context.getString(R.string.question_handling)
        }
    }
}
