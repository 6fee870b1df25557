/*
 * Runs a timed exam for one category. It draws random questions one at a time until maxCount have
 * been shown, then replays skipped ones, then opens ExamFinishedActivity with the score. Answers
 * arrive as AnswerPointsEvent over EventBus and update a running total. A TimeOver event ends the
 * exam early. Every shown row is appended to the shared ChoosedValues.questions, and skips are
 * stored as indices into that list. EventBus registration is tied to onStart/onStop, so events
 * only reach this activity while it is started.
 */
package ca.sytera.license

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import ca.sytera.license.Results.ResultElement
import ca.sytera.license.Results.ResultsHelper
import ca.sytera.license.billing.BillingHelper
import ca.sytera.license.bus.AnswerPointsEvent
import ca.sytera.license.bus.TimeOver
import ca.sytera.license.database.DatabaseHandler
import ca.sytera.license.firebase.FirebaseHelper
import ca.sytera.license.helpers.Helper
import ca.sytera.license.helpers.TouchImageView
import ca.sytera.license.questionsforcategory.QuestionsHelper
import ca.sytera.license.questionsforcategory.TimeHelper
import ca.sytera.license.questionsforcategory.UIHelper
import ca.sytera.license.questionsforcategory.Validator

import java.util.Calendar
import java.util.Random

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("MemberVisibilityCanPrivate")
class ExamActivity : BaseActivity() {

    internal lateinit var category: String
    private lateinit var categoryList: ArrayList<Array<String>>
    /**
     * Number of questions shown so far, replays included, so it can run past maxCount while
     * skipped questions are replayed.
     */
    internal var count = 0
    private lateinit var databaseHandler: DatabaseHandler
    private lateinit var mActivityLayout: ViewGroup
    private lateinit var nextQuestion: Button
    /**
     * Running score sent to ExamFinishedActivity; it is built only through onAnswerPointsEvent and
     * skip().
     */
    private var points = 0
    private lateinit var questionAndAnswers: List<ResultElement>
    /**
     * Indices into ChoosedValues.questions of skipped questions, replayed oldest first.
     */
    private lateinit var skippedQuestions: ArrayList<Int>
    /**
     * Points the current question's latest tapped answer added to points, kept so a later tap or a
     * skip can take them back.
     */
    private var tempPoints = 0
    private var uiHelper: UIHelper? = null
    private var row: Array<String> = arrayOf()
    /**
     * 100 marks that no answer has been tapped yet; afterSubmit ignores submits while it stays
     * 100.
     */
    private var tappedPosition = 100
    private var truePosition = 100
    /**
     * Number of freshly drawn questions before replays start, chosen per category in onCreate.
     */
    private var maxCount = 6
    private val questionTimeHandler = Handler(Looper.getMainLooper())
    private val examTimeHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam)

        mActivityLayout = findViewById(R.id.activity_questions)
        nextQuestion = findViewById(R.id.next_question)

        databaseHandler = DatabaseHandler.getInstance(applicationContext)

        uiHelper = UIHelper(this, mActivityLayout)

        // Throws if the launching intent carries no "category" extra.
        category = intent.getStringExtra("category")!!
        questionAndAnswers = mutableListOf()
        categoryList = arrayListOf()
        skippedQuestions = arrayListOf()
        count = 0
        points = 0

        maxCount = when (category) {
            "pl" -> 46
            "lr" -> 18
            else -> 36
        }

        // Reset so skippedQuestions indices start from this exam's first question.
        ChoosedValues.questions = ArrayList()

        val mActivity = uiHelper!!.mActivity.get()

        @Suppress("DEPRECATION")
        val progressBar = ProgressBar(mActivity, null, android.R.attr.progressBarStyleLarge)
        uiHelper!!.showProgressBar(progressBar, R.color.colorAccent3)

        findQuestionsForCategory(category, progressBar)
        TimeHelper.timeSetting(findViewById(R.id.exam_time2), examTimeHandler, uiHelper!!)

        nextQuestion.setOnClickListener {
            // A click is ignored unless UIHelper.canGo() allows it, and a click that
            // Validator.fastClicking() flags is dropped.
            if (!UIHelper.canGo())
                return@setOnClickListener

            if (!Validator.fastClicking()) {
                maybeNextQuestion()
            }
        }

        findViewById<Button>(R.id.finish_exam).setOnClickListener {
            if (!UIHelper.canGo())
                return@setOnClickListener

            ChoosedValues.after = false
            examFinished()
        }

        findViewById<Button>(R.id.submit).setOnClickListener { afterSubmit() }

        findViewById<Button>(R.id.skip_question).setOnClickListener { skip() }

        ResultsHelper.clearAnswersList()

        // Set only while still 0, so later exams keep the first exam's start time.
        if (ChoosedValues.firstExamMilis == 0L)
            ChoosedValues.firstExamMilis = Calendar.getInstance().timeInMillis

        findViewById<TextView>(R.id.section_info).visibility = View.GONE

        findViewById<View>(R.id.top_info).findViewById<TextView>(R.id.actual_category2).text =
                getString(uiHelper!!.topString(category))
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)

        if (ChoosedValues.firstExam) {
            FirebaseHelper.showAlert(
                    this,
                    getString(R.string.exam_description),
                    true)
        }
    }

    override fun onStop() {
        ChoosedValues.firstExam = false
        super.onStop()
        
        // onStop runs whenever the activity stops, not only at the end of an exam, so examCount
        // changes on each stop before the prefs are written.
        if (BillingHelper.isAvailableToUseNow())
            ChoosedValues.examCount = 0
        else
            ChoosedValues.examCount++
        ChoosedValues()
                .writePrefs(
                        getSharedPreferences(
                                resources.getString(R.string.prefs),
                                MODE_PRIVATE))

        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun examFinished(event: TimeOver) {
        examFinished()
    }

    private fun examFinished() {
        // Cancel the pending question and exam timers so they can't fire after this activity is left.
        questionTimeHandler.removeCallbacksAndMessages(null)
        examTimeHandler.removeCallbacksAndMessages(null)

        val intent = Intent(this, ExamFinishedActivity::class.java)
        intent.putExtra("category", category)
        intent.putExtra("points", points)
        startActivity(intent)
        this.finish()
    }

    private fun findQuestionsForCategory(category: String, progressBar: ProgressBar) {
        // If neither readiness flag is set yet, delay() re-checks later instead of loading an
        // incomplete list.
        if (ChoosedValues.x1Saved || ChoosedValues.sheetReady) {
            getCategoryList(category, progressBar)
        } else {
            delay(progressBar)
        }
    }

    private fun getCategoryList(category: String, progressBar: ProgressBar) {
        categoryList = QuestionsHelper.findQuestionsForCategory(category, databaseHandler, applicationContext)

        progressBar.visibility = View.GONE
        showAnswersList()
    }

    // Polls every 100 ms until the question data is ready
    private fun delay(progressBar: ProgressBar) {
        val handler = Handler(Looper.getMainLooper())
        handler
            .postDelayed({
                              findQuestionsForCategory(category, progressBar)
                              handler.removeCallbacksAndMessages(null)
                         }, 100)
    }

    override fun onBackPressed() {
        // The timers are cancelled here too because backing out doesn't go through examFinished.
        questionTimeHandler.removeCallbacksAndMessages(null)
        examTimeHandler.removeCallbacksAndMessages(null)

        Helper.backToMode(applicationContext, category)
    }

    private fun showAnswersList(skipped: Boolean = false) {
        // A used-up pool is reloaded from QuestionsHelper before drawing, so an exam can draw more
        // questions than one load holds.
        if (categoryList.size == 0) {
            categoryList = QuestionsHelper.findQuestionsForCategory(category, databaseHandler, applicationContext)
            showAnswersList(skipped)
            return
        }

        if (!skipped) {
            // The drawn row is removed from the pool so it can't repeat until a reload, and it is
            // appended last to ChoosedValues.questions, which is the index skip() records.
            val nextRow = getNextRow()
            row = categoryList[nextRow]
            categoryList.removeAt(nextRow)
            ChoosedValues.questions.add(row)
        } else {
            // Takes the oldest skip first; e.g. skipped indices [2, 5] replay question 2, then 5.
            row = ChoosedValues.questions[skippedQuestions[0]]
            skippedQuestions.removeAt(0)
            // A replayed question scores from zero too, not against the points of the one before.
            tempPoints = 0
        }

        showQuestion(row, 1)
    }

    @SuppressLint("SetTextI18n")
    @Suppress("SameParameterValue")
    private fun showQuestion(row: Array<String>, questionPoints: Int) {
        // Counting replays too keeps count >= maxCount during replay, so maybeNextQuestion keeps
        // taking the replay branch.
        count++
        val photo = findViewById<TouchImageView>(R.id.photo)
        FirebaseHelper.getImageOrVideo(row, photo, uiHelper!!)

        uiHelper?.displayQuestion(row)
        uiHelper!!.answer(row, questionPoints, true, false)

        questionTime()
    }

    // Moves on automatically after 7 minutes on one question
    private fun questionTime() {
        // Clears the previous question's timer so only one auto-advance is pending at a time.
        questionTimeHandler.removeCallbacksAndMessages(null)
        if (!isFinishing && !isDestroyed) {
            questionTimeHandler.postDelayed({ maybeNextQuestion() }, 420000)
        }
    }

    private fun maybeNextQuestion() {
        ChoosedValues.after = false
        // The question timer can fire after finishing has begun, so this returns instead of
        // showing another question.
        if (isFinishing) {
            return
        }

        findViewById<View>(R.id.photo).visibility = View.VISIBLE

        // Clears the last question and tap state so a stale tap can't be submitted against the
        // next row.
        row = arrayOf()
        tappedPosition = 100
        truePosition = 100

        // Example with maxCount 18 and two skips: questions 1 to 18 are drawn, counts 19 and 20
        // replay the skips, and the next call finishes the exam.
        if (count < maxCount) {
            showAnswersList()
        } else if (skippedQuestions.size > 0) {
            showAnswersList(true)
        } else {
            examFinished()
            return
        }

        if (isFinishing) {
            return
        }


        findViewById<TextView>(R.id.section_info).visibility = View.GONE
        if (uiHelper != null) {
            val submit = findViewById<Button>(R.id.submit)

            val skipQuestion = findViewById<Button>(R.id.skip_question)

            val finishExam = findViewById<Button>(R.id.finish_exam)

            uiHelper!!.visibilities(nextQuestion, submit, skipQuestion, finishExam)
        }

        // Runs after visibilities so the skip limit still holds whatever visibilities set.
        skipVisibility()
    }

    private fun getNextRow(): Int {
        // Starts a new question at zero so the previous question's points stay in the total.
        tempPoints = 0

        val random = Random()

        return random.nextInt(categoryList.size)
    }

    @SuppressLint("SetTextI18n")
    private fun afterSubmit() {
        if (tappedPosition == 100)
            return

        // A correct answer moves on at once. A wrong one sets ChoosedValues.after, shows feedback
        // and the handbook section, and waits for the next button.
        if (tappedPosition == truePosition) {
            maybeNextQuestion()
        } else {
            ChoosedValues.after = true

            if (uiHelper != null) {
                val submit = findViewById<Button>(R.id.submit)

                val skipQuestion = findViewById<Button>(R.id.skip_question)

                val finishExam = findViewById<Button>(R.id.finish_exam)

                uiHelper!!.visibilities(nextQuestion, submit, skipQuestion, finishExam)
            }
            skipVisibility()

            uiHelper?.afterSubmit(row, tappedPosition, truePosition)

            findViewById<TextView>(R.id.section_info).visibility = View.VISIBLE
            findViewById<TextView>(R.id.section_info).text =
                uiHelper!!.handbookSection(this, row)
        }
    }

    private fun skip() {
        // The current question is the last one added. Skip is hidden once count reaches maxCount,
        // so replays are not recorded again.
        skippedQuestions.add(ChoosedValues.questions.size - 1)
        // A point of an answer tapped before skipping is taken back; the replay scores it.
        points -= tempPoints
        skipVisibility()
        maybeNextQuestion()
    }

    private fun skipVisibility() {
        // Skip is hidden after three skips or from the last freshly drawn question onward.
        if (skippedQuestions.size >= 3 || count >= maxCount) {
            findViewById<Button>(R.id.skip_question).visibility = View.INVISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerPointsEvent(event: AnswerPointsEvent) {
        tappedPosition = event.tappedPosition
        truePosition = event.truePosition
        // Only the latest tap counts. Tapping an answer worth 1 and then one worth 0 gives points
        // +1, then -1 +0, for a net 0 on this question.
        points -= tempPoints
        tempPoints = event.points
        points += tempPoints
    }
}
