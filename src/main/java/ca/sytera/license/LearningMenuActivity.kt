package ca.sytera.license

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ListView

import ca.sytera.license.bus.GoLearning
import ca.sytera.license.database.DatabaseHandler
import ca.sytera.license.helpers.Helper
import ca.sytera.license.questionsforcategory.AlertHelper
import ca.sytera.license.questionsforcategory.InitLearningMenuAdapter
import ca.sytera.license.questionsforcategory.LearningMenuAdapter
import ca.sytera.license.questionsforcategory.QuestionsHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lists the question ranges for one category. The ranges appear only once the question data is
 * ready.
 */
class LearningMenuActivity : BaseActivity() {

    private lateinit var category: String
    private lateinit var databaseHandler: DatabaseHandler


    /**
     * Shows buttons for choosing question range.
     * The ranges are filled in once [findQuestionsForCategory] has the questions.
     *
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learning_menu)

        // The category extra is required; the call throws if the launching intent lacks it.
        category = intent
            .getStringExtra("category")!!

        databaseHandler = DatabaseHandler.getInstance(applicationContext)

        val context = this

        // show the initial menu first
        Handler(Looper.getMainLooper()).post {
                findViewById<ListView>(R.id.lists)
                    .adapter = InitLearningMenuAdapter(context)
            }

        findQuestionsForCategory(category)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        AlertHelper.alertAfterLearning(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        Helper.backToMode(this, category)
    }

    /**
     * Waits until the question data is ready, then builds the lists for the category.
     *
     */
    private fun findQuestionsForCategory(category: String) {
        // Retries every 100 ms on the main thread until either flag is set. There is no limit on
        // attempts.
        if (ChoosedValues.x1Saved || ChoosedValues.sheetReady) {
            getCategoryLists(category)
        } else {
            // wait and try again
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                findQuestionsForCategory(category)
                handler.removeCallbacksAndMessages(null)
            }, 100)
        }
    }

    /**
     * Creates itemList for the adapter, which is for user choosing ranges of questions.
     * Finally sets adapter with ranges to ListView.
     * Creates basic list [basicListSize] from category.
     *
     */
    private fun getCategoryLists(category: String) {
        QuestionsHelper.basicList =
            QuestionsHelper.findQuestionsForCategory(category, databaseHandler, applicationContext)

        QuestionsHelper.basicListSize = QuestionsHelper.basicList.size

        val lists = QuestionsHelper.getLists(QuestionsHelper.basicList)
        // Entry 0 always holds the full size of the basic list, whatever getLists put there.
        lists[0] = QuestionsHelper.basicList.size

        val context = this
        // When this runs straight from onCreate, this post is queued after the one there. So the
        // range adapter replaces the initial adapter, never the reverse.
        Handler(Looper.getMainLooper()).post {
            findViewById<ListView>(R.id.lists)
                .adapter = LearningMenuAdapter(context, lists, category)
        }
    }


    /**
     * Runs on the main thread because it touches the ListView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoLearningEvent(event: GoLearning) {
        // set the adapter again to refresh the list
        val adapter = findViewById<ListView>(R.id.lists).adapter
        // Assigning the same adapter again makes the ListView rebuild its rows.
        findViewById<ListView>(R.id.lists).adapter = adapter
    }

}
