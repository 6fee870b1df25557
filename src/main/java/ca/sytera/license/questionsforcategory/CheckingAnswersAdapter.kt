package ca.sytera.license.questionsforcategory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import ca.sytera.license.R
import com.bumptech.glide.Glide

// An {@link ArrayAdapter} that provides the layout for each answer row
// based on a data source, which is an array of answer strings.
class CheckingAnswersAdapter
// Here, initialize the ArrayAdapter's internal storage for the context and the list.
// The second argument is used when the ArrayAdapter is populating a single TextView.
// Because this is a custom adapter, the adapter is not
// going to use this second argument,so it can be any value. Here, we used 0.
(// The context used to inflate the layout file
        private val mContext: Context,
        // A value of 100 for answerPosition or trueAnswer means nothing is marked
        private val mAnswersList: Array<String>, private val answerPosition: Int = 100, private val trueAnswer: Int = 100) : ArrayAdapter<String>(mContext, 0, mAnswersList) {

    // Holds the view most recently returned by getView.
    var listItem: View? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        listItem = convertView

        // Check if an existing view is being reused, otherwise inflate the view
        if (listItem == null) {
            listItem = LayoutInflater.from(mContext).inflate(R.layout.checking_list_item, parent, false)
        }

        val letter = listItem!!.findViewById<Button>(R.id.letter)

        val letterAfter = listItem!!.findViewById<ImageButton>(R.id.letter_after)

        val text = listItem!!.findViewById<TextView>(R.id.text)

        text.text = mAnswersList[position]

        // Rows are recycled, so the default background is restored first. Otherwise a recycled row
        // would keep the accent from another position.
        accent(letter, R.drawable.button_bg)

        // The chosen answer is only highlighted when its position matches.
        if (answerPosition == position) accent(letter, R.drawable.button_bg_accent)

        // A trueAnswer other than 100 switches to result mode, where the letter button is replaced
        // by a tick or cross icon.
        if (trueAnswer != 100) {

            letter.visibility = View.GONE
            letterAfter.visibility = View.VISIBLE

            if (trueAnswer == position) Glide.with(mContext).load(R.drawable.tick).into(letterAfter)

            else if (answerPosition == position) Glide.with(mContext).load(R.drawable.cross).into(letterAfter)

            else Glide.with(mContext).load("").into(letterAfter)
        }

        return listItem!!
    }

    private fun accent(letter: Button, drawable: Int) { letter.background = AppCompatResources.getDrawable(mContext, drawable)
    }
}
