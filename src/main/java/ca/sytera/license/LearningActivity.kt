/*
 * Runs a learning screen that shows one question row at a time from QuestionsHelper.finalList. The
 * user can step back and forth, jump to a typed number, check the answer, and add or remove the
 * question in ChoosedValues.difficultQuestions. Loading polls on the main thread until the list is
 * filled, and only then are the listeners attached. The current index is read from
 * QuestionsHelper.questionNumbers at load and written back in onPause, together with the saved
 * prefs. EventBus events record the tapped and true answer positions and shake a button, and they
 * are received only between onStart and onStop.
 */
package ca.sytera.license

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import ca.sytera.license.animation.AnimationHelper
import ca.sytera.license.bus.AnswerPointsEvent
import ca.sytera.license.bus.Shaking
import ca.sytera.license.database.DatabaseHandler
import ca.sytera.license.firebase.FirebaseHelper
import ca.sytera.license.helpers.Helper
import ca.sytera.license.helpers.TouchImageView
import ca.sytera.license.questionsforcategory.AlertHelper
import ca.sytera.license.questionsforcategory.CheckingAnswersHelper
import ca.sytera.license.questionsforcategory.QuestionsHelper
import ca.sytera.license.questionsforcategory.UIHelper
import ca.sytera.license.questionsforcategory.Validator

import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LearningActivity : BaseActivity() {

    /**
     * Current question; element 0 is parsed as the question id and element 16 as its points. It
     * stays null until the first showAnswersList, and the check and remember clicks ignore taps
     * while it is null.
     */
    private var row: Array<String>? = null
    private var questionNumber = 0
    private lateinit var category: String
    private var databaseHandler: DatabaseHandler? = null
    /**
     * Both positions are reset to 100 for every new question in showAnswersList and replaced by
     * the values carried by AnswerPointsEvent.
     */
    private var tappedPosition = 100
    private var truePosition = 100
    private lateinit var uiHelper: UIHelper
    /**
     * Once both nexted and checked are true, onShakingEvent stops animating; neither flag is reset
     * here, so this lasts for the activity instance.
     */
    private var nexted = false
    private var checked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learning)

        // The !! throws if the activity is started without a "category" extra.
        category = intent.getStringExtra("category")!!

        databaseHandler = DatabaseHandler.getInstance(applicationContext)

        uiHelper = UIHelper(this, findViewById(R.id.learning_layout))

        val progressBar = ProgressBar(
            uiHelper.mActivity.get(), null,
            android.R.attr.progressBarStyleLarge
        )

        uiHelper.showProgressBar(progressBar, R.color.colorAccent3)

        findQuestionsForCategory(category, progressBar)

        // The first timestamp is stored only once, while it is still 0.
        if (ChoosedValues.firstExamMilis == 0L){
            ChoosedValues.firstExamMilis = Calendar.getInstance().timeInMillis
        }

        // In difficult mode the remember button removes questions instead of adding them, so its
        // label is swapped.
        if (QuestionsHelper.difficult){ // to change remember with remove button
            findViewById<Button>(R.id.remember).text = getString(R.string.remove)
        }

        findViewById<LinearLayout>(R.id.question_number1).visibility = View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        // The index is saved into the current slot so that findQuestionsForCategory resumes at the
        // same question.
        QuestionsHelper.questionNumbers[QuestionsHelper.questionNumbersPosition] = questionNumber
        // keep questionNumber after resuming
        ChoosedValues.firstLearning = false

        // Prefs are written after firstLearning is cleared, so the cleared flag is persisted too.
        ChoosedValues().writePrefs(getSharedPreferences(resources.getString(R.string.prefs), MODE_PRIVATE))
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onBackPressed() {
        val allFound = QuestionsHelper.basicList.size == 0
        Helper.backToMode(applicationContext, category, allFound)
    }

    private fun findQuestionsForCategory(category: String, progressBar: ProgressBar) {
        // While the list is empty, this reschedules itself every 100 ms on the main looper and the
        // progress bar stays visible; it keeps polling for as long as the list stays empty.
        if (QuestionsHelper.finalList.size == 0) {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                findQuestionsForCategory(category, progressBar)
                handler.removeCallbacksAndMessages(null)
            }, 100)
        } else {
            questionNumber = QuestionsHelper.questionNumbers[QuestionsHelper.questionNumbersPosition]
            // keep questionNumber after resuming

            if (ChoosedValues.questionNumber != 0){
                // a stored question number is moved to the basic category once
                if (QuestionsHelper.finalList.size == QuestionsHelper.basicListSize) {
                    // This applies only when finalList holds the full basic list. The stored
                    // number goes into slot 0 and is zeroed, so it is applied once.
                    QuestionsHelper.questionNumbers[0] = ChoosedValues.questionNumber
                    ChoosedValues.questionNumber = 0
                }
            }

            // Listeners are attached only after the list has data, so no button acts before a
            // question can be shown.
            listeners()
            progressBar.visibility = View.GONE
            showAnswersList(QuestionsHelper.finalList)
        }
    }

    private fun listeners() {
        findViewById<View>(R.id.middle_buttons).findViewById<View>(R.id.previous_question)
            .setOnClickListener {
                // A click that comes too soon after the previous one is dropped.
                if (Validator.fastClicking()) {
                    // time between consequent clicking
                } else {
                    if (QuestionsHelper.finalList.size != 0) {
                        val middle = findViewById<View>(R.id.middle_buttons)
                        AnimationHelper.clearAnims(
                            middle.findViewById(R.id.check_answer),
                            middle.findViewById(R.id.next_question)
                        )

                        // The index clamps at the first question and does not wrap.
                        if (questionNumber > 0) {
                            questionNumber--
                        }
                        showAnswersList(QuestionsHelper.finalList)
                    }
                }
            }

        findViewById<View>(R.id.middle_buttons).findViewById<View>(R.id.next_question)
            .setOnClickListener {
                if (Validator.fastClicking()) {
                    // time between consequent clicking
                } else {
                    if (QuestionsHelper.finalList.size != 0) {
                        val middle = findViewById<View>(R.id.middle_buttons)
                        // check shake of other button
                        AnimationHelper.clearAnims(
                            middle.findViewById(R.id.check_answer),
                            middle.findViewById(R.id.next_question)
                        )
                        // nexted is set even when already on the last question.
                        nexted = true
                        // The index clamps at the last index: with 10 questions, index 9 stays 9.
                        if (questionNumber < QuestionsHelper.finalList.size - 1) {
                            questionNumber++
                        }
                        showAnswersList(QuestionsHelper.finalList)
                    }
                }
            }

        findViewById<View>(R.id.top_info).findViewById<EditText>(R.id.edit_number)
            .setOnEditorActionListener(object : OnEditorActionListener {
                // The listener returns true only when a valid number was used; otherwise it
                // returns false and default editor handling goes on.
                override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // check shake of other button
                    val middle = findViewById<View>(R.id.middle_buttons)
                    AnimationHelper.clearAnims(
                        middle.findViewById(R.id.check_answer),
                        middle.findViewById(R.id.next_question)
                    )

                    // only accept actionDone event
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // must be not empty
                        if ((textView.text.toString() != "")) {
                            // if not proper length then return
                            if (!properLength(textView.text)) {
                                // Text longer than 5 characters is cleared by properLength and
                                // rejected before parsing.
                                return false
                            }
                            val number = textView.text?.let { Integer.parseInt(textView.text.toString()) }
                            // if more then questions then return
                            if (number != null) {
                                // Accepted range is 1 to the list size. With 40 questions, "41"
                                // clears the field and "7" shows index 6.
                                if (number < 1 || number > QuestionsHelper.finalList.size) {
                                    findViewById<EditText>(R.id.edit_number).text.clear()
                                } else {
                                    questionNumber = number - 1
                                    showAnswersList(QuestionsHelper.finalList)
                                    // to lose focus of EditText
                                    uiHelper.editTextRefresh(
                                        findViewById<View>(R.id.top_info)
                                            .findViewById<EditText>(R.id.edit_number)
                                    )
                                    return true
                                }
                            }
                        }
                    }
                    return false
                }
            })

        findViewById<View>(R.id.middle_buttons).findViewById<View>(R.id.check_answer)
            .setOnClickListener {
                if (this.row == null) return@setOnClickListener

                // The true position comes from the row, while tappedPosition was set earlier by
                // onAnswerPointsEvent; afterSubmit gets both.
                truePosition = CheckingAnswersHelper.getTrueAnswer(row!!)

                uiHelper.afterSubmit(row!!, tappedPosition, truePosition)

                // check shake of other button
                val middle = findViewById<View>(R.id.middle_buttons)
                AnimationHelper.clearAnims(
                    middle.findViewById(R.id.check_answer),
                    middle.findViewById(R.id.next_question)
                )

                // Marking checked and calling the handler directly shakes the next button, unless
                // next was already used.
                checked = true
                onShakingEvent(Shaking(false))
            }

        findViewById<View>(R.id.middle_buttons).findViewById<View>(R.id.remember)
            .setOnClickListener {
                if (this.row == null) return@setOnClickListener

                if (Validator.fastClicking()) {
                    // time between consequent clicking
                } else {
                    var newQuestion = true
                    val position = Integer.parseInt(row?.get(0))
                    // In difficult mode a matching id is removed and the handler returns at once,
                    // so iteration never continues over the list after the change.
                    for (question in ChoosedValues.difficultQuestions) {
                        if (question == position) {
                            if (QuestionsHelper.difficult){
                                ChoosedValues.difficultQuestions.remove(question)
                                removedColor()
                                val removed = getString(R.string.tough_removed)
                                AlertHelper.difficultListAlert(this, removed, false)
                                return@setOnClickListener
                            }
                            newQuestion = false
                            break
                        }
                    }
                    // The id is added only when it is absent and not in difficult mode. An id that
                    // is already present, or an absent id in difficult mode, changes nothing and
                    // shows no alert.
                    if (newQuestion && !QuestionsHelper.difficult){
                        ChoosedValues.difficultQuestions.add(position)
                        // The list is kept in ascending order after each addition.
                        if (ChoosedValues.difficultQuestions.size > 1) {
                            ChoosedValues.difficultQuestions.sortBy { it }
                        }
                        val added = getString(R.string.tough_added)
                        AlertHelper.difficultListAlert(this, added, true)
                    }
                }
            }
    }

    /**
     * Returns false and clears the field for text longer than 5 characters; null or shorter text
     * passes.
     */
    private fun properLength(text: CharSequence?): Boolean {
        if (text != null) {
            if (text.length > 5) {
                findViewById<EditText>(R.id.edit_number).text.clear()
                return false
            }
        }
        return true
    }

    /**
     * Does nothing on an empty list; otherwise clears the answer positions before showing the new
     * row.
     */
    fun showAnswersList(list: ArrayList<Array<String>>) {
        if (list.size == 0) {
            return
        }

        tappedPosition = 100
        truePosition = 100

        // keep the question number inside the list
        if (questionNumber >= list.size) {
            // An index past the end wraps to the first question: a stored 30 with a list of 20
            // becomes 0.
            questionNumber = 0
        }
        row = list[questionNumber]

        FirebaseHelper.getImageOrVideo(row!!, findViewById<TouchImageView>(R.id.photo), uiHelper)

        val questionPoints = Integer.parseInt(row!![16])
        // When finalList is smaller than the basic list, its own size is the denominator;
        // otherwise basicListSize is. For example, the third of 25 questions reads 3, the from
        // string and 25.
        val notTested = QuestionsHelper.finalList.size < QuestionsHelper.basicListSize

        findViewById<View>(R.id.top_info).findViewById<TextView>(R.id.question_number3).text = StringBuilder()
            .append(questionNumber + 1).append(getString(R.string.from))
            .append(if (notTested) QuestionsHelper.finalList.size else  QuestionsHelper.basicListSize)
            .toString()

        uiHelper.displayQuestion(row!!)

        uiHelper.answer(row!!, questionPoints, false, true)

        // reset law and explanation buttons
        uiHelper.newMiddle(
            this, findViewById<View>(R.id.middle_buttons).findViewById(R.id.law),
            findViewById<View>(R.id.middle_buttons).findViewById(R.id.explanation), row!!, category
        )

        // The background is recoloured for each new question, because the difficult list may have
        // changed.
        removedColor()
    }

    private fun removedColor() {
        // red backgrounds in tough level
        if (QuestionsHelper.difficult){
            if (row != null) {
                // This only runs in difficult mode. An id no longer in difficultQuestions gets the
                // red background, and one still in the list gets the blue one.
                var removed = true
                val position = Integer.parseInt(row?.get(0))
                for (question in ChoosedValues.difficultQuestions) {
                    if (question == position) {
                        removed = false
                        break
                    }
                }
                if (removed) {
                    findViewById<View>(R.id.middle_buttons).findViewById<View>(R.id.question_number3)
                        .setBackgroundResource(R.drawable.light_red_bg)
                } else {
                    findViewById<View>(R.id.middle_buttons).findViewById<View>(R.id.question_number3)
                        .setBackgroundResource(R.drawable.light_blue_bg)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShakingEvent(event: Shaking) {
        // Shaking happens only during the first learning session; onPause clears firstLearning, so
        // it stops after the screen is left.
        if (!ChoosedValues.firstLearning){
            return
        }
        if (nexted && checked) {
            return
        }
        val animation = AnimationUtils.loadAnimation(this, R.anim.shaking)
        // checkAnswer true shakes the check button; false shakes the next button.
        if (event.checkAnswer) {
            findViewById<Button>(R.id.check_answer).startAnimation(animation)
        } else {
            findViewById<Button>(R.id.next_question).startAnimation(animation)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerPointsEvent(event: AnswerPointsEvent) {
        // These stored positions are what the check button later passes to afterSubmit.
        tappedPosition = event.tappedPosition
        truePosition = event.truePosition
    }
}
