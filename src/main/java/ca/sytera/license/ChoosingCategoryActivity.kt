/*
 * Shows the category screen, checks internet access in the background and, once online, loads the
 * question sheet from Firebase unless the local database already holds the expected number of
 * rows. Connectivity and fetch state live in static fields of ChoosedValues, so they outlast this
 * activity instance, and fetchingStarted lets only the first online result start a fetch. While
 * started, the activity listens on the default EventBus and reruns getSheet for each MessageEvent.
 * The category handlers open ModeActivity with a category extra only when the last check did not
 * report internet as false.
 */
package ca.sytera.license

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import ca.sytera.license.bus.MessageEvent
import ca.sytera.license.database.DatabaseHandler
import ca.sytera.license.firebase.FirebaseHelper
import ca.sytera.license.receivers.InternetTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChoosingCategoryActivity : BaseActivity() {


    internal lateinit var intent: Intent
    private lateinit var databaseHandler: DatabaseHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_choosing_category)

        databaseHandler = DatabaseHandler.getInstance(applicationContext)

        InternetTask(object : InternetTask.AsyncResponse {

            override fun processFinish(output: Boolean) {
                //here you will receive the result fired from async class
                //of onPostExecute(result) method.

                if (!output) {

                    val message =
                        this@ChoosingCategoryActivity.getString(R.string.internet_access_needed)
                    FirebaseHelper.showAlert(this@ChoosingCategoryActivity as Activity, message)
                    // Once this is false, the category buttons show the same alert instead of
                    // navigating.
                    ChoosedValues.internet = false
                } else {
                    ChoosedValues.internet = true
                    // Because the flag is static, a later online result from a new instance of
                    // this activity does not start a second fetch.
                    if (!ChoosedValues.fetchingStarted) {
                        ChoosedValues.fetchingStarted = true
                        getSheet()
                    }
                }
            }
        }).execute()

        // This is set right after the check starts, before its result arrives.
        ChoosedValues.initialized = true


    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with onStop, so MessageEvents reach this activity only while it
        // is started.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    fun getSheet() {

        val choosedValues = ChoosedValues()
        val sharedPreferences =
            this.getSharedPreferences(this.resources.getString(R.string.prefs), Context.MODE_PRIVATE)
        // Loads saved flags such as x1Saved from the private preferences before they are tested
        // below.
        choosedValues.readCsvSaved(sharedPreferences)
        if (ChoosedValues.x1Saved) {
            val rows = DatabaseHandler.getRows(databaseHandler)
            // The Firebase fetch is skipped only when x1Saved is set and the row count equals
            // DatabaseHandler.rows; a saved flag with a different row count still refetches.
            if (rows == DatabaseHandler.rows) {
                return
            }
        }


        val rl: RelativeLayout = findViewById(R.id.rl)
        FirebaseHelper.fetchSheetFromFirebase(this, rl)
    }

    /**
     * MAIN delivery lets getSheet look up views safely whatever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        getSheet()
    }

    fun pl(view: View) {
        if (ChoosedValues.internet == false) {
            val message = this.getString(R.string.internet_access_needed)
            FirebaseHelper.showAlert(this, message)
        } else {
            // The intent field is reassigned on every tap, so it holds only the latest navigation.
            intent = Intent(this, ModeActivity::class.java)
            intent.putExtra("category", "pl")
            startActivity(intent)
        }
    }

    fun aol(view: View) {
        if (ChoosedValues.internet == false) {
            val message = this.getString(R.string.internet_access_needed)
            FirebaseHelper.showAlert(this, message)
        } else {
            intent = Intent(this, ModeActivity::class.java)
            intent.putExtra("category", "aol")
            startActivity(intent)
        }
    }

    fun lr(view: View) {
        if (ChoosedValues.internet == false) {
            val message = this.getString(R.string.internet_access_needed)
            FirebaseHelper.showAlert(this, message)
        } else {
            intent = Intent(this, ModeActivity::class.java)
            intent.putExtra("category", "lr")
            startActivity(intent)
        }
    }

    fun lexInfo(view: View) {
        val message = this.getString(R.string.word_questions)
        FirebaseHelper.showAlert(this, message)
    }

}
