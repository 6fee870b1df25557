/*
 * Shows a fixed 15-row learning menu in its loading state, with every row's size text hidden and
 * its progress bar shown. The adapter holds no items, so getCount alone sets the row count.
 */
package ca.sytera.license.questionsforcategory

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import ca.sytera.license.R

class InitLearningMenuAdapter(private val activity: Activity) : ArrayAdapter<Int>(activity, 0) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var view = convertView

        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.learning_menu_item, parent, false)
        }

        val description = view!!.findViewById<TextView>(R.id.description)
        val size = view.findViewById<TextView>(R.id.size)
        val progressBar = view.findViewById<ProgressBar>(R.id.init_progress)

        var descriptionText = activity.getString(R.string.all_questions)

        // Row 0 keeps the all-questions label, and rows 1 to 14 read as numbered sections.
        if (position in 1..14) descriptionText = (activity.getString(R.string.section) + " " + position + ".")

        description.text = descriptionText

        size.visibility = View.GONE

        progressBar.visibility = View.VISIBLE

        return view
    }

    /**
     * Fifteen rows means the all-questions row plus sections 1 to 14.
     */
    override fun getCount() = 15
}
