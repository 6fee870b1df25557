package ca.sytera.license

import android.content.Intent
import android.net.ConnectivityManager
import ca.sytera.license.database.DatabaseHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class LaunchTest : AppTest() {

    @Test
    fun firstStartDownloadsAndStoresTheSheetAndASecondStartFetchesNothing() {
        launch()
        assertTrue(File(app.filesDir, "driving_license/caquestionsx1.csv").isFile)
        val db = DatabaseHandler.getInstance(app)
        assertEquals(131, DatabaseHandler.getRows(db))
        assertEquals(31, db.getColumns())
        assertTrue(ChoosedValues.sheetReady && ChoosedValues.internet)
        assertNull(alert())

        // the storage is gone: a second start must not need it
        System.setProperty("firebase.storage.bucket", File(app.cacheDir, "empty").path)
        ChoosedValues.fetchingStarted = false
        Robolectric.buildActivity(ChoosingCategoryActivity::class.java).setup()
        idleUntil("the check") { ChoosedValues.fetchingStarted }
        idleFor(500)
        assertNull(alert())
        assertEquals(131, DatabaseHandler.getRows(db))
    }

    @Test
    fun offlineStartShowsTheInternetAlertAndANetworkChangeFetchesTheSheet() {
        setOnline(false)
        Robolectric.buildActivity(ChoosingCategoryActivity::class.java).setup()
        val needed = app.getString(R.string.internet_access_needed)
        idleUntil("the alert") { alertMessage() == needed }
        assertFalse(ChoosedValues.internet || ChoosedValues.fetchingStarted || ChoosedValues.x1Saved)

        setOnline(true)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleUntil("the sheet after the change") { ChoosedValues.x1Saved }
        assertTrue(ChoosedValues.internet)

        setOnline(false)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleUntil("the flag") { !ChoosedValues.internet }
    }

    @Test
    fun chooserButtonsOpenTheModeOfTheirCategory() {
        val chooser = launch()
        for ((id, category) in listOf(R.id.pl to "pl", R.id.aol to "aol", R.id.lr to "lr")) {
            chooser.click(id)
            val intent = nextIntent()!!
            assertEquals(ModeActivity::class.java.name, intent.component!!.className)
            assertEquals(category, intent.getStringExtra("category"))
        }
        chooser.click(R.id.lexInfo)
        assertEquals(app.getString(R.string.word_questions), alertMessage())

        ChoosedValues.internet = false
        chooser.click(R.id.pl)
        assertNull(nextIntent())
        assertEquals(app.getString(R.string.internet_access_needed), alertMessage())
    }

    @Test
    fun aScreenStartedAfterARestartGoesBackToTheChooser() {
        open(ModeActivity::class.java, "pl")
        val intent = nextIntent()!!
        assertEquals(ChoosingCategoryActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
