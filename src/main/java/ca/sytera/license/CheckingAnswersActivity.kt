/*
 * Steps through ChoosedValues.questions one at a time so the user can review them, revealing the
 * correct answer when Check is pressed. questionNumber indexes that list, and showAnswersList
 * loads the row, resets both positions and redraws the media, answers, grid colors and middle
 * buttons through UIHelper and CheckingAnswersHelper. A missing list or an index past its end
 * sends the user to ChoosingCategoryActivity instead. EventBus subscribers run only between
 * onStart and onStop: they store tapped and true positions, jump to a question, or shake a hint
 * button while ChoosedValues.firstChecking is set.
 */
package ca.sytera.license

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import ca.sytera.license.animation.AnimationHelper
import ca.sytera.license.bus.AlertEvent
import ca.sytera.license.bus.AnswerPointsEvent
import ca.sytera.license.bus.DisplayQuestion
import ca.sytera.license.bus.Shaking
import ca.sytera.license.firebase.FirebaseHelper
import ca.sytera.license.helpers.Helper
import ca.sytera.license.helpers.TouchImageView
import ca.sytera.license.questionsforcategory.AlertHelper
import ca.sytera.license.questionsforcategory.CheckingAnswersHelper
import ca.sytera.license.questionsforcategory.UIHelper
import ca.sytera.license.questionsforcategory.Validator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CheckingAnswersActivity : BaseActivity() {

    /**
     * Zero-based index into ChoosedValues.questions; the header shows it plus one.
     */
    private var questionNumber = 0
    /**
     * Both flags feed onShakingEvent, and the hint stops once both are true; checked is set by the
     * Check button, nexted only when Next really advances.
     */
    private var checked = false
    private var nexted = false
    private lateinit var category: String
    private lateinit var row: Array<String>
    /**
     * 100 is the value both positions go back to whenever a question is shown; AnswerPointsEvent
     * and the Check button overwrite them.
     */
    private var tappedPosition = 100
    private var truePosition = 100
    private lateinit var uiHelper: UIHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checking_answers)

        uiHelper = UIHelper(this, findViewById(R.id.checking_layout))

        // The activity needs a "category" extra, and the !! throws if the extra is absent.
        category = intent.getStringExtra("category")!!

        // Runs before the listeners are attached; if questions is null, this call already starts
        // the category screen and finishes.
        showAnswersList(questionNumber)

        findViewById<LinearLayout>(R.id.question_number1).visibility = View.VISIBLE

        findViewById<Button>(R.id.visibilityChange).visibility = View.VISIBLE

        listeners()

        findViewById<View>(R.id.top_info).findViewById<TextView>(R.id.actual_category2).text =
            getString(uiHelper.topString(category))
        findViewById<View>(R.id.top_info).findViewById<EditText>(R.id.edit_number).visibility =
            View.GONE

        observer()
    }

    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop, so the @Subscribe methods only receive
        // events while the activity is started.
        EventBus.getDefault().register(this)

        val handler = Handler(Looper.getMainLooper())

        // After 500 ms on the main thread, the Check button gets a shake (when first checking);
        // the handler is local, so clearing it only drops this callback.
        handler.postDelayed({
            onShakingEvent(Shaking(true))

            handler.removeCallbacksAndMessages(null)
        }, 500)

        if (ChoosedValues.firstChecking) {
            FirebaseHelper.showAlert(
                this,
                resources.getString(R.string.checking_answers_info),
                true
            )
        }
    }

    private fun observer() {
        // Added once, in onCreate. It runs on every layout pass, so the grid colors are reapplied
        // whenever the answers grid is laid out again.
        findViewById<GridLayout>(R.id.answers).viewTreeObserver.addOnGlobalLayoutListener {
            CheckingAnswersHelper.setGridAnswersColors(findViewById(R.id.answers), this)
        }
    }

    override fun onPause() {
        super.onPause()

        // Clearing the flag on pause means the info alert and shake hints belong only to the first
        // visit; ChoosedValues is then written to the prefs file named by R.string.prefs.
        ChoosedValues.firstChecking = false

        ChoosedValues().writePrefs(
            getSharedPreferences(
                resources.getString(R.string.prefs),
                MODE_PRIVATE
            )
        )
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onBackPressed() {
        // super is not called, so Back always goes through Helper.backToMode with this category.
        Helper.backToMode(applicationContext, category)
    }

    @SuppressLint("SetTextI18n")
    private fun listeners() {
        //add question to the difficult category
        findViewById<View>(R.id.middle_buttons).findViewById<Button>(R.id.remember)
            .setOnClickListener {
                // Taps that Validator.fastClicking rejects are ignored.
                if (Validator.fastClicking()) return@setOnClickListener

                var found = false

                //the first field of the row holds the question number
                // The row's first field must parse as an Int, otherwise toInt throws.
                val questionNumber = row[0].toInt()

                // A linear scan keeps duplicates out. Only a new number is added, then the list is
                // sorted ascending: [3, 12] plus 7 becomes [3, 7, 12].
                for (difficult in ChoosedValues.difficultQuestions) {
                    if (difficult == questionNumber) {
                        found = true
                    }
                }

                if (!found) {
                    ChoosedValues.difficultQuestions.add(questionNumber)

                    if (ChoosedValues.difficultQuestions.size > 1) {
                        ChoosedValues.difficultQuestions.sortBy { it }
                    }

                    AlertHelper.difficultListAlert(
                        this,
                        getString(R.string.tough_added),
                        true
                    )
                }
            }

        //check answer button
        findViewById<View>(R.id.middle_buttons).findViewById<Button>(R.id.check_answer)
            .setOnClickListener {

                // The true position is recomputed from the row, while tappedPosition comes from
                // the last AnswerPointsEvent or stays 100 if none arrived.
                truePosition = CheckingAnswersHelper.getTrueAnswer(row)

                uiHelper.afterSubmit(row, tappedPosition, truePosition)

                AnimationHelper.clearAnims(
                    findViewById<View>(R.id.middle_buttons).findViewById(R.id.check_answer),
                    findViewById<View>(R.id.middle_buttons).findViewById(R.id.next_question)
                )

                checked = true

                // With checked now true, this shakes Next only while first checking, before Next
                // has advanced, and when not on the last question.
                onShakingEvent(Shaking(false))
            }

        //next question button
        findViewById<View>(R.id.middle_buttons).findViewById<Button>(R.id.next_question)
            .setOnClickListener {
                if (Validator.fastClicking()) return@setOnClickListener

                AnimationHelper.clearAnims(
                    findViewById<View>(R.id.middle_buttons).findViewById<Button>(R.id.check_answer),
                    findViewById<View>(R.id.middle_buttons).findViewById<Button>(R.id.next_question)
                )

                // Stops at the last index: with 10 questions, index 9 stays 9 and nothing is
                // redrawn.
                if (questionNumber < ChoosedValues.questions!!.size - 1) {
                    questionNumber++

                    nexted = true

                    showAnswersList(questionNumber)
                }
            }

        //previous question button
        findViewById<View>(R.id.middle_buttons).findViewById<Button>(R.id.previous_question)
            .setOnClickListener {
                if (Validator.fastClicking()) return@setOnClickListener

                AnimationHelper.clearAnims(
                    findViewById<View>(R.id.middle_buttons).findViewById<Button>(R.id.check_answer),
                    findViewById<View>(R.id.middle_buttons).findViewById<Button>(R.id.next_question)
                )

                // Clamped at 0, but the current question is redrawn either way.
                if (questionNumber > 0) {
                    questionNumber--
                }

                showAnswersList(questionNumber)
            }
    }

    @SuppressLint("SetTextI18n")
    private fun showAnswersList(i: Int) {
        // With questions null or i out of range, the else branch leaves this screen.
        if ((ChoosedValues.questions != null) && (ChoosedValues.questions!!.size > i)) {
            tappedPosition = 100
            truePosition = 100

            row = ChoosedValues.questions!![i]

            FirebaseHelper.getImageOrVideo(
                row,
                findViewById<TouchImageView>(R.id.photo),
                uiHelper
            )

            //number of questions string
            val questionsSize = ChoosedValues.questions!!.size

            // Uses the field, not i; all callers pass questionNumber. Index 2 of 10 shows "3", the
            // from string, then "10".
            findViewById<View>(R.id.top_info).findViewById<TextView>(R.id.question_number3).text =
                (questionNumber + 1).toString() + getString(R.string.from) + questionsSize

            //answers with info about correctness or incorrectness
            uiHelper.answerWithInfo(row)

            //removing the colors from the answers in case user went back
            CheckingAnswersHelper.removeColorFilters(findViewById(R.id.answers))

            //color filter applied to the gridlayout with answer choices
            CheckingAnswersHelper.setColorFilter(
                findViewById(R.id.answers),
                0x77000000,
                this,
                questionNumber
            )

            // Colors are cleared and then reapplied for this questionNumber before the question
            // text is displayed.
            uiHelper.displayQuestion(row)

            //law and explanation buttons
            uiHelper.newMiddle(
                this,
                findViewById<View>(R.id.middle_buttons).findViewById(R.id.law),
                findViewById<View>(R.id.middle_buttons).findViewById(R.id.explanation),
                row,
                category
            )

        } else {
            val intent = Intent(this, ChoosingCategoryActivity::class.java)
            // CLEAR_TOP with NEW_TASK starts the category chooser, and finish() drops this
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAlertEvent(event: AlertEvent) {
        FirebaseHelper.showAlert(
            this,
            getString(R.string.base_update),
            event.mediaName
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShakingEvent(event: Shaking) {
        // The shake runs unless both checked and nexted are true; checked alone still lets Next
        // shake.
        if (ChoosedValues.firstChecking && (!nexted || !checked)) {

            val shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shaking)

            if (event.checkAnswer) {
                findViewById<Button>(R.id.check_answer).startAnimation(shakeAnimation)
            } else if (questionNumber < ChoosedValues.questions!!.size - 1) {
                findViewById<Button>(R.id.next_question).startAnimation(shakeAnimation)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDisplayQuestionEvent(event: DisplayQuestion) {
        // An out-of-range number from the event ends up in showAnswersList's else branch.
        questionNumber = event.questionNumber

        showAnswersList(questionNumber)
    }

    @SuppressLint("SetTextI18n")
    fun middleButtonsVisibility(view: View) {
        // Hands the answers grid, the little_middle view, the toggle button and the
        // question_number1 layout to CheckingAnswersHelper, which toggles them.
        CheckingAnswersHelper.middleButtonsVisibility(findViewById(R.id.answers),
            findViewById(R.id.little_middle),
            findViewById(R.id.visibilityChange),
            applicationContext,
            findViewById(R.id.question_number1))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerPointsEvent(event: AnswerPointsEvent) {
        // Stores positions from the event; the Check button then overwrites truePosition from the
        // row before afterSubmit uses it.
        tappedPosition = event.tappedPosition
        truePosition = event.truePosition
    }
}
