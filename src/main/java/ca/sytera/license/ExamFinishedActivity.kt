/*
 * Shows the end-of-exam screen: reads the category and score from the launching Intent, writes the
 * score out of 74, a category description and a pass or fail verdict, and opens a rating prompt on
 * a pass. The public methods taking a View are button handlers that pass the category on to the
 * next screen and finish this one. Answer review is gated by BillingHelper. While started, the
 * activity is registered on EventBus, so a ShowExamResults event also opens the review.
 */
package ca.sytera.license

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import ca.sytera.license.Rating.RateHelper
import ca.sytera.license.billing.BillingHelper
import ca.sytera.license.bus.ShowExamResults
import ca.sytera.license.firebase.FirebaseHelper
import ca.sytera.license.helpers.Helper
import ca.sytera.license.questionsforcategory.AlertHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExamFinishedActivity : BaseActivity() {

    /**
     * Set in onCreate and passed on by every navigation method; the cast throws if the "category"
     * extra is missing.
     */
    private lateinit var category: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_finished)

        category = intent.getStringExtra("category") as String

        // A missing extra defaults to 100, which clears every pass threshold below.
        val points = intent.getIntExtra("points", 100).toString()
        setTexts(points)
    }

    override fun onStart() {
        super.onStart()

        // Checked on every start, so the review card stays hidden while no questions are stored.
        if (ChoosedValues.questions == null) {
            findViewById<CardView>(R.id.checkAnswers).visibility = View.INVISIBLE
        }
        // Registering here and unregistering in onStop keeps the two calls paired, since EventBus
        // throws on a second registration.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        Helper.backToMode(applicationContext, category)
    }

    private fun setTexts(points: String) {
        // Appends to the layout's own label, so with 42 points it becomes that label plus "
        // 42/74".
        findViewById<TextView>(R.id.points_sum).text =
            findViewById<TextView>(R.id.points_sum).text.toString() + " " + points + "/74"

        val description = when {
            category == "pl" -> R.string.summary_description_pl
            category == "aol" -> R.string.summary_description_aol
            else -> R.string.summary_description_rl
        }
        findViewById<TextView>(R.id.summary_description).text = getString(description)

        // Starts as the failing text and colour, replaced only on a pass; for example, 35 passes
        // "aol" (35 >= 30) but fails "pl" (35 < 38).
        var result = resources.getString(R.string.negative)
        findViewById<TextView>(R.id.exam_result).setTextColor(Color.RED)

        // A category other than pl, aol or lr gets the lr description but matches no threshold, so
        // it always shows the failing result.
        val score = points.toInt()
        // Pass thresholds differ per category
        if (score >= 38 && category == "pl" || score >= 30 && category == "aol" || (score >= 15 && category == "lr")) {

            result = resources.getString(R.string.positive)

            findViewById<TextView>(R.id.exam_result).setTextColor(Color.GREEN)

            val ratePrompt = findViewById<View>(R.id.rate_prompt)
            RateHelper.rateDialog(ratePrompt, this)
        }
        findViewById<TextView>(R.id.exam_result).text = resources.getString(R.string.result) + " " + result
    }

    fun checkAnswers(view: View) {
        // Without access, shows the purchase alert and sets ChoosedValues.learningAfterBilling to
        // 1 instead of opening the review.
        if (!BillingHelper.isAvailableToUseNow()) {

            val title = getString(R.string.buy_availability)
            AlertHelper.onAlertEvent2(this, title, category)

            ChoosedValues.learningAfterBilling = 1

        } else {

           goToAnswers()
        }
    }

    private fun goToAnswers() {
        val intent = Intent(this, CheckingAnswersActivity::class.java)
        intent.putExtra("category", category)
        startActivity(intent)
        finish()
    }

    fun nextExam(view: View) {
        // Without internet, shows an alert and stays on this screen.
        if (!ChoosedValues.internet) {
            val message = getString(R.string.internet_access_needed)
            FirebaseHelper.showAlert(this, message)
            return
        }

        val intent = Intent(this, ExamActivity::class.java)
        intent.putExtra("category", category)
        startActivity(intent)
        finish()
    }

    fun learning(view: View) {
        val intent = Intent(this, LearningMenuActivity::class.java)
        intent.putExtra("category", category)
        startActivity(intent)
        finish()
    }

    fun menu(view: View) {
        startActivity(Intent(this, ChoosingCategoryActivity::class.java))
        finish()
    }

    /**
     * Delivered on the main thread, so the activity can be started from here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ShowExamResults) {
        goToAnswers()
    }
}
