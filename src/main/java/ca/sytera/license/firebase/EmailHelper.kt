/*
 * Builds ACTION_SEND intents addressed to the recipient from the app's string resources and hands
 * them to a system chooser. sendEmail adds a body naming a media file, while sendCritics sends
 * only a subject. Both methods show a long toast instead of throwing when no activity can take the
 * intent.
 */
package ca.sytera.license.firebase

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import ca.sytera.license.R

object EmailHelper {

    /**
     * trimIndent drops the blank first and last lines and the shared indent, so fileName "a.csv"
     * with mediaName "sign.jpg" gives the body "a.csv sign.jpg".
     */
    fun sendEmail(context: Context, fileName: String, mediaName: String) {
        val i = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type narrows the chooser to apps that handle email.
        i.type = "message/rfc822"
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.email_address)))
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_subject))
        i.putExtra(
            Intent.EXTRA_TEXT, """
     $fileName $mediaName
     """.trimIndent()
        )
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(
                Intent.createChooser(
                    i,
                    context.getString(R.string.send_email_using)
                )
            )
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                context, context.
                getString(R.string.no_email_clients),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Follows the same path as sendEmail, but uses the app name as the subject and adds no body
     * text.
     */
    fun sendCritics(context: Context){
        val i = Intent(Intent.ACTION_SEND)
        i.type = "message/rfc822"
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.email_address)))
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(Intent.createChooser(i, context.getString(R.string.send_email_using)))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.no_email_clients), Toast.LENGTH_LONG).show()
        }

    }
}
