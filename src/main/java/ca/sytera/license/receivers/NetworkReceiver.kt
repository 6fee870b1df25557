package ca.sytera.license.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ca.sytera.license.ChoosedValues
import ca.sytera.license.bus.MessageEvent

import org.greenrobot.eventbus.EventBus

/**
 * On each connectivity change the check runs again. The first success while no sheet fetch has
 * started asks the chooser (MessageEvent) to fetch it.
 */
class NetworkReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        InternetTask(object : InternetTask.AsyncResponse {
            override fun processFinish(output: Boolean) {
                ChoosedValues.internet = output
                if (output && !ChoosedValues.fetchingStarted) {
                    ChoosedValues.fetchingStarted = true
                    EventBus.getDefault().post(MessageEvent())
                }
            }
        }).execute()
    }
}
