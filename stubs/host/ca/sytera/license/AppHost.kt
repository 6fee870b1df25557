// The host's part (stand-in for Android starting the app): `mvn -B -Pstart test` starts the
// manifest's launcher activity under Robolectric, with the stand-ins of stubs/, the connectivity
// check pointed at a socket opened here and the sample bucket stubs/bucket. It runs the main looper
// until the question sheet is loaded, writes a screenshot to target/app-start.png and prints the
// texts of the visible views. It asserts nothing and is not part of the test run.
package ca.sytera.license

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ca.sytera.license.database.DatabaseHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun start() {
        val online = ServerSocket(0)
        System.setProperty("internet.check.host", "127.0.0.1")
        System.setProperty("internet.check.port", online.localPort.toString())
        System.setProperty("firebase.storage.bucket", File("stubs/bucket").absolutePath)

        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()

        val end = System.currentTimeMillis() + 30000
        while (!ChoosedValues.x1Saved && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val rows = DatabaseHandler.getRows(DatabaseHandler.getInstance(context))
        println("Started ${launcher.simpleName}; sheet loaded: ${ChoosedValues.x1Saved}, $rows rows stored")

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        printTexts(root)
        online.close()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  [${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
