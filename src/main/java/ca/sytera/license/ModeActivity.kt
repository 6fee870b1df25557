/*
 * Lets the user pick between an exam and learning for the category passed in the "category" extra.
 * onCreate resets two ChoosedValues flags, calls BillingHelper.checkSubs and hands the saved
 * preferences to readPrefs, so later button handlers read state held in the shared ChoosedValues
 * object. exam and learning check ChoosedValues.internet before starting the next activity, and
 * both finish this one. Between onStart and onStop the activity is registered on the EventBus, and
 * a GoLearning event shows the rating prompt over the exam instruction.
 */
package ca.sytera.license

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import ca.sytera.license.Rating.RateHelper
import ca.sytera.license.billing.BillingHelper
import ca.sytera.license.bus.GoLearning
import ca.sytera.license.firebase.FirebaseHelper
import ca.sytera.license.questionsforcategory.AlertHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModeActivity : BaseActivity() {

    var category: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode)

        // The cast needs the extra to be present; a missing extra makes the cast throw, so callers
        // must always put "category".
        category = intent
            .getStringExtra("category") as String

        ChoosedValues.isAvailable = false
        ChoosedValues.goLearning = false
        BillingHelper.checkSubs(applicationContext)

        // Passes the private preferences file named by R.string.prefs to readPrefs on a new
        // ChoosedValues instance.
        ChoosedValues()
            .readPrefs(getSharedPreferences(resources.getString(R.string.prefs), Context.MODE_PRIVATE))
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with unregister in onStop, so GoLearning events reach this
        // activity only while it is started, and it is never registered twice.
        EventBus.getDefault().register(this)
        AlertHelper.alertAfterLearning(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        val intent = Intent(this, ChoosingCategoryActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the task, so back from the category screen does not
        // return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    /**
     * After button click shows exam questions.
     * Needs internet access; shows the buy alert if the app is not available
     * and more than one exam has been run.
     */
    fun exam(view: View) {
        // Branches are tried in order: with no internet the buy alert is never reached. Example:
        // internet on, not available, examCount 2 gives the buy alert; examCount 1 starts the
        // exam.
        when {
            !ChoosedValues.internet -> {
                val message = getString(R.string.internet_access_needed)
                FirebaseHelper.showAlert(this, message)
            }
            !BillingHelper.isAvailableToUseNow() && ChoosedValues.examCount > 1 -> {
                val message = getString(R.string.buy_availability)
                AlertHelper.onAlertEvent2(this, message, category)
                ChoosedValues.learningAfterBilling = 3
            }
            else -> {
                val intent = Intent(this, ExamActivity::class.java)
                intent.putExtra("category", category)
                startActivity(intent)
                // Finishing means back from ExamActivity does not land on this instance.
                finish()
            }
        }
    }

    /**
     * Opens the list of learning ranges.
     */
    fun learning(view: View) {
        if (!ChoosedValues.internet) {
            val message = getString(R.string.internet_access_needed)
            FirebaseHelper.showAlert(this, message)
        } else toLearning()
    }

    private fun toLearning() {
        val intent = Intent(this, LearningMenuActivity::class.java)
        intent.putExtra("category", category)
        startActivity(intent)
        finish()
    }

    fun changeCategory(view: View) {
        val intent = Intent(this, ChoosingCategoryActivity::class.java)
        // If a ChoosingCategoryActivity is already in the task, CLEAR_TOP removes the activities
        // above it, this one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GoLearning) {
        // The exam instruction view is passed so rateDialog can hide it when the prompt becomes
        // visible.
        RateHelper.rateDialog(
                findViewById<View>(R.id.rate_prompt),
                this,
                findViewById<TextView>(R.id.exam_instruction)
        )

    }

    fun examInstruction(view: View) {
        val message = getString(R.string.exam_description)
        FirebaseHelper.showAlert(this, message)
    }

}
