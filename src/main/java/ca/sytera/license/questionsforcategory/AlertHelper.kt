/*
 * Builds the dialogs used around the category question screens: an internet check before a layout
 * is revealed, a yes/no prompt that opens BillingActivity2 for a category, a delayed summary of a
 * learning session, and an opt-out notice for the difficult list. All of them read shared state
 * from ChoosedValues. The internet flag gates both billing-related paths. alertAfterLearning reads
 * the learning lists and then resets them, so it belongs after the session's answers are
 * collected.
 */
package ca.sytera.license.questionsforcategory

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import ca.sytera.license.ChoosedValues
import ca.sytera.license.R
import ca.sytera.license.billing.BillingActivity2
import ca.sytera.license.firebase.FirebaseHelper

object AlertHelper {

    /**
     * When ChoosedValues.internet is false, this shows the internet alert and leaves rl hidden.
     * The context is cast to Activity, so it must be one.
     */
    fun onAlertEvent(context: Context, rl: RelativeLayout) {

        if (!ChoosedValues.internet) {

            FirebaseHelper.showAlert(context as Activity, context.getString(R.string.internet_access_needed))
        }
        else rl.visibility = View.VISIBLE
    }

    fun onAlertEvent2(context: Context, message: String, category: String) {

        val builder = AlertDialog.Builder(context, R.style.DialogStyle)

        builder.setIcon(R.mipmap.ic_launcher)
        builder.setMessage(message)

        // The internet flag is read when Yes is tapped, not when the dialog is built.
        builder.setPositiveButton(context.getText(R.string.yes)) {dialog: DialogInterface?, which: Int ->

            if (!ChoosedValues.internet) {
                FirebaseHelper.showAlert(context as Activity, context.getString(R.string.internet_access_needed))
            }

            else {

                val intent = Intent(context, BillingActivity2::class.java)
                // BillingActivity2 receives the category under the "category" extra key.
                intent.putExtra("category", category)
                context.startActivity(intent)
            }
        }

        // No only dismisses the dialog.
        builder.setNegativeButton(context.getText(R.string.no)) { _, _ -> }
        builder.show()
    }

    fun alertAfterLearning(activity: Activity) {

        // Nothing is scheduled once the activity is finishing or destroyed.
        if (!activity.isFinishing && !activity.isDestroyed) {

            Handler(Looper.getMainLooper()).postDelayed({

                // With no answers, only the question list is cleared and no summary appears.
                if (ChoosedValues.learningAnswers.size == 0)
                {
                    ChoosedValues.learningQuestions = ArrayList()
                    return@postDelayed
                }

                var goodAnswers = 0

                // An answer counts as good when it equals the index that getTrueAnswer derives
                // from the same row.
                for (element in ChoosedValues.learningAnswers) if (element.answer ==
                    CheckingAnswersHelper.getTrueAnswer(element.row)) goodAnswers++

                val badAnswers = ChoosedValues.learningAnswers.size - goodAnswers
                // Unanswered is displayed minus answered. For example, 20 shown and 12 answered
                // with 9 good gives 9 good, 3 bad and 8 unanswered.
                val noAnswers = ChoosedValues.learningQuestions.size - ChoosedValues.learningAnswers.size
                val displayedQuestionCount = ChoosedValues.learningQuestions.size
                val allQuestionCount = QuestionsHelper.finalList.size

                // Each percentage is of the displayed questions and rounded on its own, so the
                // three may not sum to 100. With 1 good, 1 bad and 1 unanswered out of 3, each is
                // 33, which totals 99.
                val percentGood = Math.round(goodAnswers * 100.0 / displayedQuestionCount).toInt()
                val percentBad = Math.round(badAnswers * 100.0 / displayedQuestionCount).toInt()
                val percentNo = Math.round(noAnswers * 100.0 / displayedQuestionCount).toInt()

                // The last-question line shows the entry of questionNumbers at
                // questionNumbersPosition, plus one.
                val result =

                    activity.getString(R.string.good_answers_count) + " " + goodAnswers + "\n(" + percentGood +
                            activity.getString(R.string.percent_in_displayed) + ")\n\n" +
                            activity.getString(R.string.bad_answers_count) + " " + badAnswers + "\n(" + percentBad +
                            activity.getString(R.string.percent_in_displayed) + ")\n\n" +
                            activity.getString(R.string.no_answers_count) + " " + noAnswers + "\n(" + percentNo +

                            activity.getString(R.string.percent_in_displayed) + ")\n\n" +
                            activity.getString(R.string.displayed_question_count) + " " + displayedQuestionCount +
                            "\n\n" +activity.getString(R.string.all_questions_count) + " " + allQuestionCount + "\n\n" +
                            activity.getString(R.string.last_question) + " " + (QuestionsHelper.questionNumbers[QuestionsHelper.questionNumbersPosition] + 1)
                FirebaseHelper.showAlert(activity, result)

                // Both lists are replaced after the summary, so the next session starts empty.
                ChoosedValues.learningQuestions = ArrayList()
                ChoosedValues.learningAnswers = ArrayList()

            }, 350)
        }
    }

    /**
     * The added flag decides which ChoosedValues flag the checkbox drives and which one suppresses
     * the dialog, so added and removed notices are opted out separately.
     */
    fun difficultListAlert(context: Context, message: String, added: Boolean) {

        val actionView = View.inflate(context, R.layout.dialog_checkbox, null)

        val checkBox = actionView.findViewById<CheckBox>(R.id.checkbox)
        // The flag follows the box, so unchecking it again before OK keeps the alert.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (added) ChoosedValues.dontShowAdded = isChecked
            else ChoosedValues.dontShowRemoved = isChecked
        }
        checkBox.text = context.getString(R.string.dont_show)

        val builder = AlertDialog.Builder(context, R.style.DialogStyle)

        builder.setMessage(message)
                .setView(actionView)
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ -> }

        // Only one of these two checks can match for a given added value. The dialog appears only
        // while its flag is still false.
        if (added && !ChoosedValues.dontShowAdded) builder.show()

        if (!added && !ChoosedValues.dontShowRemoved) builder.show()
    }
}
