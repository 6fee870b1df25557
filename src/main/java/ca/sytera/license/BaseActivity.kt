/*
 * Base for the app's activities: on every start it calls Helper.backToChoosing when ChoosedValues
 * is not initialized, then registers a fresh NetworkReceiver through FirebaseHelper, which onStop
 * unregisters.
 */
package ca.sytera.license

import androidx.appcompat.app.AppCompatActivity
import ca.sytera.license.firebase.FirebaseHelper
import ca.sytera.license.helpers.Helper
import ca.sytera.license.receivers.NetworkReceiver

abstract class BaseActivity : AppCompatActivity() {

    private lateinit var receiver: NetworkReceiver

    override fun onStart() {
        super.onStart()

        if (!ChoosedValues.initialized) {
            Helper.backToChoosing(
                applicationContext
            )
        }

        receiver = NetworkReceiver()

        FirebaseHelper.registerReceiver(receiver, applicationContext)
    }

    override fun onStop() {
        FirebaseHelper.unregisterReceiver(receiver, applicationContext)

        super.onStop()
    }
}
