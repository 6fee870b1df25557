/*
 * Drives the question screen of a quiz: it binds an answer list and a question text view from a
 * layout, fills the list from a data row, records and scores taps, and arranges buttons, progress
 * bars and the keyboard around that. The activity and layout are held weakly, and most methods
 * dereference them with !!, so they expect both to still be alive. A row is a string array where
 * column 0 identifies the question, 5 holds its text, 6 to 8 its three answers, 18 a handbook
 * section and 24 an explanation. Shared quiz state lives in ChoosedValues, whose after flag
 * switches the screen from answering to reviewing.
 */
package ca.sytera.license.questionsforcategory

import android.app.Activity
import android.content.Context.INPUT_METHOD_SERVICE
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Log
import android.util.TypedValue
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import ca.sytera.license.ChoosedValues
import ca.sytera.license.R
import ca.sytera.license.Results.ResultsHelper
import ca.sytera.license.Utils.ImageUtils
import ca.sytera.license.bus.Shaking
import ca.sytera.license.firebase.FirebaseHelper

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus

/**
 * Passing start as true skips the view lookup, so initialize must be called before any method that
 * touches listView or question, since both are lateinit.
 */
class UIHelper constructor(activity: Activity, layout: ViewGroup, start: Boolean = false) {
    val mActivity = WeakReference(activity)
    private val layout = WeakReference(layout)

    init {
        if (!start) {
            initialize()
        }
    }

    private lateinit var listView: ListView

    private lateinit var question: TextView

    fun initialize() {
        try {
            layout.get()!!.apply {
                // Every later method works on these two views, so both ids must exist in the given
                // layout.
                listView = findViewById(R.id.list)
                question = findViewById(R.id.question)
            }
        } catch (exception: IllegalStateException) {
            exception.message?.let { Log.e(javaClass.name, it) }
        }
    }

    fun answer(
        row: Array<String>,
        questionPoints: Int,
        exam: Boolean = false,
        learning: Boolean = false
    ) {
        val answers = answersList(row)
        val trueAnswer = CheckingAnswersHelper.getTrueAnswer(row)

        if (learning) {
            // A row is added to the learning list only once, matched on column 0.
            var addQuestionToLearn = true

            for (line in ChoosedValues.learningQuestions) {
                if (row[0] == line[0]) {
                    addQuestionToLearn = false
                }
            }

            if (addQuestionToLearn) {
                ChoosedValues.learningQuestions.add(row)
            }
        }

        listView.visibility = VISIBLE
        val adapter =
            CheckingAnswersAdapter(mActivity.get()!!.applicationContext, answers)
        listView.adapter = adapter

        // Taps are ignored once ChoosedValues.after is set. Otherwise the choice is saved before
        // it is scored, the list is rebuilt with the tapped position so the adapter can mark it,
        // and a Shaking event is posted.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (ChoosedValues.after) return@setOnItemClickListener

            ResultsHelper.saveQuestionAndAnswer(row, questionPoints, position, exam, learning)
            ResultsHelper.checkAnswer(position, trueAnswer, questionPoints)

            listView.adapter = CheckingAnswersAdapter(mActivity.get()!!.applicationContext, answers, position)
            shaking()
        }
        // Runs after the list is made visible, so the smaller question size applies.
        resizeQuestionText()
    }

    private fun shaking() {
        EventBus.getDefault().post(Shaking(true))
    }

    fun afterSubmit(row: Array<String>, tappedPosition: Int, truePosition: Int) {
        val answers = answersList(row)
        val adapter =
            CheckingAnswersAdapter(mActivity.get()!!.applicationContext, answers, tappedPosition, truePosition)
        listView.adapter = adapter
        // Clearing the listener stops further taps from saving or scoring this question again.
        listView.setOnItemClickListener(null)
    }

    fun answerWithInfo(row: Array<String>) {
        val answers = answersList(row)

        listView.visibility = VISIBLE

        var adapter =
            CheckingAnswersAdapter(mActivity.get()!!.applicationContext, answers)
        listView.adapter = adapter

        // Replays a stored answer for this question, matched on column 0. The loop does not stop
        // at a match, so the last stored entry wins.
        for (element in ChoosedValues.questionsAndAnswers) {
            if (element.row[0] == row[0]) {
                adapter = CheckingAnswersAdapter(
                    mActivity.get()!!.applicationContext,
                    answers,
                    element.answer
                )
                listView.adapter = adapter
            }
        }

        resizeQuestionText()
        shaking()
    }

    private fun setBlue(button: Button) {
        button.setBackgroundResource(R.drawable.button_bg)
    }

    private fun setAccent(button: Button) {
        button.setBackgroundResource(R.color.colorAccent2)
    }

    /**
     * Positions 0 to 2 used by the adapters and showProperAnswer index into this array.
     */
    fun answersList(row: Array<String>) = arrayOf(row[6], row[7], row[8])

    fun showProgressBar(progressBar: ProgressBar, color: Int) {
        // Width and height both come from _160sdp, so the bar is a centered square.
        val width = mActivity.get()!!.applicationContext.resources.getDimension(R.dimen._160sdp).toInt()
        val height = mActivity.get()!!.applicationContext.resources.getDimension(R.dimen._160sdp).toInt()

        val layoutParams = RelativeLayout.LayoutParams(width, height)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBar.layoutParams = layoutParams

        // addView throws if the view already has a parent, so the bar is attached only on first
        // use. Later calls just retint it and show it.
        if (progressBar.parent == null) {
            layout.get()?.addView(progressBar)
        }

        progressBar.indeterminateDrawable.setColorFilter(
            ImageUtils.color(
                mActivity.get()!!,
                color
            ), PorterDuff.Mode.SRC_ATOP
        )
        progressBar.visibility = VISIBLE
    }

    // Tints the bar from green towards orange as the progress grows
    fun progressBarColors(progress: Int, progressMax: Int, progressBar: ProgressBar) {
        // Example: progress 50 of 100 gives 127.5, truncated to 127, so the color is rgb(127, 192,
        // 0). Full progress gives rgb(255, 128, 0).
        val cappedProgress = progress.toFloat() / progressMax * 255
        val resultInt = cappedProgress.toInt()
        progressBar.progressDrawable.setColorFilter(
            Color.rgb(resultInt, 255 - resultInt / 2, 0),
            PorterDuff.Mode.SRC_IN
        )
    }

    fun displayQuestion(row: Array<String>) {
        question.visibility = VISIBLE
        question.bringToFront()
        question.text = row[5]
    }

    fun resizeQuestionText() {
        // While answers are shown, the question uses _10sdp and its newlines are stripped so it
        // takes fewer lines. Otherwise it uses _12sdp and the text is left as it is.
        if (listView.visibility == VISIBLE) {
            question.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                mActivity.get()!!.applicationContext.resources.getDimension(R.dimen._10sdp)
            )
            val text = question.text

            question.text = text.toString().replace("${'\n'}", "")
        } else {
            question.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                mActivity.get()!!.applicationContext.resources.getDimension(R.dimen._12sdp)
            )
        }
    }

    /**
     * getChildAt counts the rows currently on screen, so this relies on all three answers being
     * visible. Values outside 0 to 2 change nothing.
     */
    fun showProperAnswer(answer: Int) {
        when (answer) {
            0 -> listView.getChildAt(0).setBackgroundColor(Color.MAGENTA)
            1 -> listView.getChildAt(1).setBackgroundColor(Color.MAGENTA)
            2 -> listView.getChildAt(2).setBackgroundColor(Color.MAGENTA)
        }
    }

    fun editTextRefresh(editText: EditText?) {
        editText?.text?.clear()
        try {
            val imm =
                mActivity.get()!!.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // currentFocus is null when no view has focus. That exception, like any other here, is
            // only logged.
            imm.hideSoftInputFromWindow(mActivity.get()!!.currentFocus!!.windowToken, 0)
        } catch (e: Exception) {
            e.message?.let { Log.e("Gboard", it) }
        }
    }

    /**
     * The explanation button stays pending unless column 24 has at least 14 characters. The law
     * button only needs column 18 to be non-empty, and it shows a handbook sentence built from
     * that column.
     */
    fun newMiddle(activity: Activity, law: Button, explanation: Button, row: Array<out String?>?, category: String) {
        showInfo(activity, row!![24]!!, row[24]!!, 14, explanation, R.string.explanation)
        showInfo(activity, row[18]!!, handbookSection(activity, row), 1, law, R.string.law)
    }

    private fun showInfo(
        activity: Activity,
        cell: String,
        cellText: String,
        lengthLimit: Int,
        button: Button,
        stringId: Int
    ) {
        if (cell.length < lengthLimit) {
            button.setBackgroundResource(R.drawable.rounded_button)
            button.text = activity.getString(R.string.pending)
            button.setOnClickListener(null)
        } else {
            button.text = activity.getString(stringId)
            button.setBackgroundResource(R.drawable.rounded_button)
            button.setOnClickListener { FirebaseHelper.showAlert(activity, cellText) }
        }
    }

    /**
     * Example: for section 3.2 the text is the handbook string, a space, the section string, a
     * space and "3.2.".
     */
    fun handbookSection(activity: Activity, row: Array<out String?>?) =
        activity.getString(
            R.string.handbook
        ) + " " + activity.getString(R.string.section) + " " + row!![18]!! + "."

    fun visibilities(
        nextQuestion: Button,
        submit: Button,
        skipQuestion: Button,
        finishExam: Button
    ) {
        // In review mode only the next button shows. While answering, submit, skip and finish show
        // and next is hidden.
        if (ChoosedValues.after) {
            nextQuestion.visibility = VISIBLE
            submit.visibility = INVISIBLE
            skipQuestion.visibility = INVISIBLE
            finishExam.visibility = INVISIBLE
        } else {
            nextQuestion.visibility = INVISIBLE
            submit.visibility = VISIBLE
            skipQuestion.visibility = VISIBLE
            finishExam.visibility = VISIBLE
        }
    }

    /**
     * Any category other than "pl" or "lr" falls back to the adult original license title.
     */
    fun topString(category: String) = if (category == "pl")
        R.string.provisional_license
    else if (category == "lr")
        R.string.license_renewal
    else
        R.string.adult_original_license

    companion object {
        /**
         * True when either the sheet is ready or x1Saved is set.
         */
        fun canGo() = ChoosedValues.sheetReady || ChoosedValues.x1Saved
    }
}
