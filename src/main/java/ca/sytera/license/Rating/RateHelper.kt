/*
 * Runs a staged rating prompt inside a view owned by the caller. rateDialog decides whether to
 * start; rateApp asks whether the user is satisfied, then "yes" leads to give5Stars, which offers
 * the store page, and "no" leads to sendMail, which offers a feedback email. Each stage rewrites
 * the texts of the same text view and two buttons and replaces their listeners, with freeListeners
 * clearing both buttons first. Every path that ends with a button tap sets ChoosedValues.rated to
 * true, which stops rateDialog from showing the prompt again.
 */
package ca.sytera.license.Rating

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView

import ca.sytera.license.ChoosedValues
import ca.sytera.license.R
import ca.sytera.license.billing.BillingHelper
import ca.sytera.license.firebase.EmailHelper

import java.util.Calendar

object RateHelper {

    /**
     * Shows the rate prompt when more than three days passed since the first exam,
     * the app is not rated yet and it is available to use.
     */
    fun rateDialog(rate_prompt: View, context: Context, lex_info: View? = null) {
            // 259200000 ms is 3 × 24 × 60 × 60 × 1000, that is 72 hours. A zero firstExamMilis is
            // excluded, since otherwise the elapsed time would be the whole time since the epoch
            // and always pass.
            if (Calendar.getInstance().timeInMillis - ChoosedValues.firstExamMilis > 259200000
                    && !ChoosedValues.rated
                    && ChoosedValues.firstExamMilis != 0L
                    && BillingHelper.isAvailableToUseNow()
            ) {
                rateApp(rate_prompt, context)
                // Only hidden when the caller passes a view; null is skipped.
                lex_info?.visibility = View.GONE
            }
    }

    fun rateApp(rate_prompt: View, context: Context) {
        rate_prompt.visibility = View.VISIBLE
        rate_prompt.findViewById<TextView>(R.id.are_you_satisfied).text =
                context.resources.getText(R.string.are_you_satisfied)
        rate_prompt.findViewById<Button>(R.id.yes).text =
                context.resources.getText(R.string.sure)
        rate_prompt.findViewById<Button>(R.id.no).text =
                context.resources.getText(R.string.rather_no)
        rate_prompt.findViewById<Button>(R.id.yes).setOnClickListener {
            freeListeners(
                    rate_prompt.findViewById(R.id.yes),
                    rate_prompt.findViewById(R.id.no)
            )
            // give5Stars assigns a new "yes" listener and, through bye, a new "no" listener.
            give5Stars(rate_prompt, context)
        }
        rate_prompt.findViewById<Button>(R.id.no).setOnClickListener {
            freeListeners(
                    rate_prompt.findViewById(R.id.yes),
                    rate_prompt.findViewById(R.id.no)
            )
            ChoosedValues.rated = true
            sendMail(rate_prompt, context)
        }
    }

    /**
     * Clears both buttons so a second tap before the next stage runs hits no old handler.
     */
    private fun freeListeners(yes: Button, no: Button) {
        yes.setOnClickListener(null)
        no.setOnClickListener(null)

    }

    private fun give5Stars(rate_prompt: View, context: Context) {
        rate_prompt.findViewById<TextView>(R.id.are_you_satisfied).text =
                context.resources.getText(R.string.give_5_stars)
        rate_prompt.findViewById<Button>(R.id.yes).text =
                context.resources.getText(R.string.yes)
        rate_prompt.findViewById<Button>(R.id.no).text =
                context.resources.getText(R.string.no_thanks)
        rate_prompt.findViewById<Button>(R.id.yes).setOnClickListener {
            ChoosedValues.rated = true
            freeListeners(
                    rate_prompt.findViewById(R.id.yes),
                    rate_prompt.findViewById(R.id.no)
            )
            rate(context)
            rate_prompt.visibility = View.GONE
        }
        // The "no" choice here hides the prompt and marks the app as rated.
        bye(rate_prompt)
    }

    private fun sendMail(rate_prompt: View, context: Context) {
        rate_prompt.findViewById<TextView>(R.id.are_you_satisfied).text =
                context.resources.getText(R.string.mail_sending)
        rate_prompt.findViewById<Button>(R.id.yes).text =
                context.resources.getText(R.string.yes)
        rate_prompt.findViewById<Button>(R.id.no).text =
                context.resources.getText(R.string.no_thanks)
        rate_prompt.findViewById<Button>(R.id.yes).setOnClickListener {
            freeListeners(
                    rate_prompt.findViewById(R.id.yes),
                    rate_prompt.findViewById(R.id.no)
            )
            EmailHelper.sendCritics(context)
            rate_prompt.visibility = View.GONE
        }
        // Same closing "no" handler as in give5Stars.
        bye(rate_prompt)
    }

    private fun bye(rate_prompt: View) {
        rate_prompt.findViewById<Button>(R.id.no).setOnClickListener {
            freeListeners(
                    rate_prompt.findViewById(R.id.yes),
                    rate_prompt.findViewById(R.id.no)
            )
            rate_prompt.visibility = View.GONE
            ChoosedValues.rated = true
        }

    }

    private fun rate(context: Context) {
        // The web store URL is tried first; if starting it throws, for example when nothing
        // handles the intent, the market: URI is tried, and an exception from that second attempt
        // is not caught.
        try {
            val uri: Uri =
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)
            toStore(context,uri)
        } catch (e: Exception) {
            val uri: Uri = Uri.parse("market://details?id=" + context.packageName)
            toStore(context,uri)
        }
    }

    private fun toStore(context: Context, uri : Uri){
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK is needed because the given context may not be an Activity.
        goToMarket.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(goToMarket)
    }
}
