/*
 * Loads the question sheet CSV and per-question images from Firebase Cloud Storage and shows the
 * related dialogs. fetchSheetFromFirebase reuses a local copy or downloads it with up to three
 * attempts; getData then stores the file in ChoosedValues and parses it on the disk IO executor.
 * getImageOrVideo loads a row's jpg into Glide. On failure, tryAgain calls it again while the
 * shared counter triedTimes allows, then offers to report the file by email. The showAlert
 * overloads do nothing for a finishing activity.
 */
package ca.sytera.license.firebase

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import ca.sytera.license.ChoosedValues
import ca.sytera.license.R
import ca.sytera.license.helpers.AppExecutors
import ca.sytera.license.helpers.TouchImageView
import ca.sytera.license.questionsforcategory.QuestionsHelper
import ca.sytera.license.questionsforcategory.UIHelper
import ca.sytera.license.receivers.NetworkReceiver
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.Firebase
import com.google.firebase.storage.storage
import java.io.File

@SuppressLint("CheckResult")
object FirebaseHelper {


    /**
     * Shared by every image load because the object is a singleton. It is reset to 1 after a
     * success, an empty name, a non-jpg name, or a final failure.
     */
    private var triedTimes = 1

    fun fetchSheetFromFirebase(activity: Activity, mainLayout: RelativeLayout) {


        val pb = ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)
        val uiHelper = UIHelper(activity, mainLayout, true)
        uiHelper.showProgressBar(pb, R.color.colorAccent3)

        // Create a storage reference from our app
        val storageRef = Firebase.storage.reference

        // baza w Cloud Storage Firebase
        val sheetsRef = storageRef.child("arkusz")

        // Now that we have a reference to the subdirectory, we'll
        // create a reference to the file to download
        val sheetFileRef = sheetsRef.child("caquestionsx1.csv")

        val file = File(activity.filesDir.toString() + "/driving_license")
        val localFile: File

        // Both branches pick the same file; mkdirs only runs when the directory is missing.
        if (!file.exists()) {
            file.mkdirs()
            localFile = File(file, "caquestionsx1.csv")
        } else {
            localFile = File(file, "caquestionsx1.csv")
        }

        // An existing local file is used as it is, without checking the remote copy, so deleting
        // it is the only way here to get a fresh download.
        if (localFile.isFile) {
            getData(localFile,pb,activity)
        } else {
            // The nested listeners make three download attempts in all; after the third failure
            // the alert is shown and the spinner is hidden.
            sheetFileRef.getFile(localFile).addOnSuccessListener {
                getData(localFile,pb,activity)

            }.addOnFailureListener {
                // dwie próby dodatkowe pobrania

                sheetFileRef.getFile(localFile).addOnSuccessListener {
                    getData(localFile,pb,activity)
                }.addOnFailureListener {
                    sheetFileRef.getFile(localFile).addOnSuccessListener {
                        getData(localFile,pb,activity)

                    }.addOnFailureListener {
                        val message = activity.getString(R.string.base_update2)
                        showAlert(activity, message)
                        pb.visibility = View.GONE
                    }
                }
            }

        }
    }

    fun showAlert(activity: Activity, message: String) {
        if (activity.isFinishing) {
            return
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.DialogStyle)
        builder.setMessage(message)
        builder.setPositiveButton("OK") { _, _ -> }
        showBuilder(activity, builder)
    }

    /**
     * func runs only when OK is pressed, not when the dialog is dismissed in another way.
     */
    fun showAlert(activity: Activity, message: String, func: () -> Unit) {
        if (activity.isFinishing) {
            return
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.DialogStyle)
        builder.setMessage(message)
        builder.setPositiveButton("OK") { _, _ -> func() }
        showBuilder(activity, builder)
    }

    /**
     * Shows the dialog through builder.show directly, so the isDestroyed check in showBuilder does
     * not apply here.
     */
    fun showAlert(activity: Activity, message: String, disableOutsideCancel: Boolean) {
        if (activity.isFinishing) {
            return
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.DialogStyle)
        builder.setMessage(message)
        builder.setPositiveButton("OK") { _, _ -> }
        val alertDialog = builder.show()
        if (disableOutsideCancel) {
            alertDialog.setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Pressing yes emails the file_name string together with mediaName through EmailHelper;
     * pressing no only closes the dialog.
     */
    fun showAlert(activity: Activity, message: String, mediaName: String) {
        if (activity.isFinishing) {
            return
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.DialogStyle)
        builder.setMessage(message + "\n" + mediaName)
        builder.setPositiveButton(activity.getText(R.string.yes)) { _, _ ->
            val fileName = activity.getString(R.string.file_name)
            EmailHelper.sendEmail(activity, fileName, mediaName)
        }
        builder.setNegativeButton(activity.getText(R.string.no)) { _, _ -> }
        showBuilder(activity, builder)
    }

    private fun showBuilder(activity: Activity, builder: AlertDialog.Builder) {

        if (!activity.isFinishing && !activity.isDestroyed) {
            builder.show()
        }
    }

    /**
     * Parsing runs off the main thread, and the spinner is hidden as soon as the task is queued,
     * not when parsing ends.
     */
    private fun getData(localFile: File,pb: ProgressBar,activity:Activity) {
        ChoosedValues.localFile = localFile
        val appExecutors = AppExecutors.getInstance()
        appExecutors.diskIO().execute { QuestionsHelper.populateBaseFromSheet(activity.applicationContext, localFile) }
        pb.visibility = View.GONE

    }

    /**
     * row[14] is read as the media file name, so row must have at least 15 entries.
     */
    fun getImageOrVideo(row: Array<String>, photo: TouchImageView, uiHelper: UIHelper) {

        if (!ChoosedValues.internet) {
            val activity: Activity = uiHelper.mActivity.get()!!
            val message = activity.getString(R.string.internet_access_needed)
            showAlert(activity, message)
            return
        }
// Create a storage reference from our app
        val storageRef = Firebase.storage.reference

        // Create a reference with an initial file path and name
        val context = uiHelper.mActivity.get()!!.applicationContext
        val pathReference = storageRef.child("multimedia5")
        val pb = ProgressBar(context)
        // Clears the shared uri before each load.
        ChoosedValues.uri = null
        val fileName = row[14]

        if (fileName == "") {
            photo.visibility = View.GONE
            triedTimes = 1
            return
        }

        uiHelper.showProgressBar(pb, android.R.color.darker_gray)
        val thisRef = pathReference.child(fileName)

        // INVISIBLE keeps the view's layout space while the download runs.
        photo.visibility = View.INVISIBLE
        // The last three characters are taken as the extension, e.g. "sign.JPG" gives "JPG". A
        // name shorter than three characters throws. Only jpg is loaded here; other media is left
        // out, as for a row with none.
        val ext = fileName.substring(fileName.length - 3)
        if (ext.equals("jpg", true)) {
            thisRef.downloadUrl.addOnSuccessListener { uri ->
                Glide.with(uiHelper.mActivity.get()!!.applicationContext)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .thumbnail(0.2f)
                    .into(photo)

                refreshView(photo)
                triedTimes = 1
                pb.visibility = View.GONE
            }.addOnFailureListener {
                tryAgain(row, pb, photo, uiHelper, fileName)
            }
        } else {
            photo.visibility = View.GONE
            pb.visibility = View.GONE
            triedTimes = 1
        }

    }

    /**
     * With triedTimes starting at 1, failures seen at counts 1, 2 and 3 each start a new attempt.
     * A failure at count 4 shows the report dialog, so there is one first try and three retries.
     * The increment after the call still runs before the next listener, because the download is
     * asynchronous.
     */
    fun tryAgain(
        row: Array<String>,
        pb: ProgressBar,
        photo: TouchImageView,
        uiHelper: UIHelper,
        fileName: String
    ) {
        // Each attempt creates its own ProgressBar, so the failed attempt's bar is hidden before a
        // new one appears.
        pb.visibility = View.GONE
        if (triedTimes <= 3) {
            getImageOrVideo(row, photo, uiHelper)
            triedTimes++
        } else {
            val activity: Activity = uiHelper.mActivity.get()!!
            val message = activity.getString(R.string.base_update)
            showAlert(activity, message, fileName)
            triedTimes = 1
        }
    }

    fun refreshView(view: TouchImageView) {
        // Resets the zoom to 1 and toggles visibility so the view lays out and draws the new image
        // again.
        view.saveScale = 1f
        view.visibility = View.GONE
        view.visibility = View.VISIBLE
    }


    fun registerReceiver(receiver: NetworkReceiver, context: Context) {
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(receiver, intentFilter)
    }

    fun unregisterReceiver(receiver: NetworkReceiver, context: Context) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // catching it makes a repeated call harmless.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }


}
