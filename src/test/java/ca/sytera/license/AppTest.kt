package ca.sytera.license

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ca.sytera.license.billing.BillingActivity2
import ca.sytera.license.database.DatabaseHandler
import ca.sytera.license.questionsforcategory.QuestionsHelper
import ca.sytera.license.questionsforcategory.Validator
import com.android.billingclient.api.BillingClient
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** Runs the app as Android would, from the launcher, with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val online = ServerSocket(0)
        val offlinePort = ServerSocket(0).use { it.localPort }
        val bucket: String = File("stubs/bucket").absolutePath
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetApp() {
        setOnline(true)
        System.setProperty("firebase.storage.bucket", bucket)
        for (field in ChoosedValues::class.java.fields) field.set(null, field.get(ChoosedValues()).let { fresh(it) })
        ChoosedValues.questions = null
        ChoosedValues.sheet = null
        ChoosedValues.firstLearning = true
        ChoosedValues.firstChecking = true
        ChoosedValues.firstExam = true
        ChoosedValues.version = -1
        QuestionsHelper.basicList = ArrayList()
        QuestionsHelper.finalList = ArrayList()
        QuestionsHelper.s14List = ArrayList()
        QuestionsHelper.difficult = false
        QuestionsHelper.questionNumbers = Array(16) { 0 }
        QuestionsHelper.questionNumbersPosition = 0
        DatabaseHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        BillingClient.grantPurchases(false)
        Validator.mLastClickTime = 0
        ShadowAlertDialog.reset()
        idleFor(1000)
    }

    /** A field's cleared value: an empty list, false, 0 or null. */
    private fun fresh(value: Any?): Any? = when (value) {
        is ArrayList<*> -> ArrayList<Any>()
        is Boolean -> false
        is Int -> 0
        is Long -> 0L
        else -> null
    }

    fun setOnline(on: Boolean) =
        System.setProperty("internet.check.port", (if (on) online.localPort else offlinePort).toString())

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper while background work (sockets, downloads, parsing) goes on. */
    fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", done())
    }

    /** Starts the launcher activity and waits until the question sheet is stored. */
    fun launch(): ChoosingCategoryActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val chooser = Robolectric.buildActivity(ChoosingCategoryActivity::class.java, intent).setup().get()
        idleUntil("the sheet") { ChoosedValues.x1Saved }
        return chooser
    }

    /** The next activity the app started, if any, as an intent. */
    fun nextIntent(): Intent? = shadowOf(app).nextStartedActivity

    /** Creates, starts and resumes the activity that the app asked for last. */
    fun <T : Activity> open(type: Class<T>): T {
        val intent = nextIntent()!!
        assertTrue("started ${intent.component}", intent.component!!.className == type.name)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    fun <T : Activity> open(type: Class<T>, category: String): T =
        Robolectric.buildActivity(type, Intent(app, type).putExtra("category", category)).setup().get()
            .also { idle() }

    fun prefs() = app.getSharedPreferences(app.getString(R.string.prefs), Context.MODE_PRIVATE)

    /** Buys a subscription on the billing screen; only the test's own grant lets the flow end paid. */
    fun subscribe(category: String = "pl") {
        BillingClient.grantPurchases(true)
        val intent = Intent(app, BillingActivity2::class.java).putExtra("category", category)
        val billing = Robolectric.buildActivity(BillingActivity2::class.java, intent).setup().get()
        idleFor(200)
        rows(billing.view(R.id.products))[0].performClick()
        idle()
        nextIntent()
    }

    fun alert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun alertMessage(): String? = alert()?.let { shadowOf(it).message?.toString() }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    fun Activity.click(id: Int) {
        idleFor(600)
        assertTrue(findViewById<View>(id).performClick())
        idle()
    }

    /** Taps an answer of the question on screen. */
    fun Activity.tap(position: Int) {
        val list = view<android.widget.ListView>(R.id.list)
        list.performItemClick(rows(list)[position], position, 0)
        idle()
    }

    fun text(view: View) = (view as TextView).text.toString()

    /** The texts of a list's rows, built by its adapter. */
    fun rows(list: android.widget.ListView): List<View> =
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list as ViewGroup) }
}
