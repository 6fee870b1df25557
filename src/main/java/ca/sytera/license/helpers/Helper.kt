package ca.sytera.license.helpers

import android.content.Context
import android.content.Intent

import ca.sytera.license.ChoosingCategoryActivity
import ca.sytera.license.ModeActivity

/**
 * Callers pass the application context, so every intent starts a new task, which replaces the
 * activities left behind.
 */
object Helper {

    fun backToChoosing(context: Context) {
        val intent = Intent(context, ChoosingCategoryActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }

    fun backToMode(context: Context, category: String, allFound: Boolean = false) {
        val intent = Intent(context, ModeActivity::class.java)
        intent.putExtra("category", category)
        intent.putExtra("allFound", allFound)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }
}
