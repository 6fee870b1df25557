/*
 * Runs a 25-minute exam countdown shown as mm:ss on a TextView and posts a TimeOver event to
 * EventBus when it ends.
 */
package ca.sytera.license.questionsforcategory

import android.annotation.SuppressLint
import android.os.Handler
import android.widget.TextView

import ca.sytera.license.bus.TimeOver

import java.text.SimpleDateFormat
import java.util.TimeZone

import org.greenrobot.eventbus.EventBus

object TimeHelper {
   @SuppressLint("SimpleDateFormat")
   fun timeSetting(exam_time2: TextView, examTimeHandler: Handler, uiHelper: UIHelper) {
      var time = 1500000  // 25 min

      val simpleDateFormat = SimpleDateFormat("mm:ss")
      // the remaining time is a duration, so it must not be shifted by the local zone offset
      simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

      // Each tick shows the time, subtracts a second and shows it again, so the first tick goes
      // from 25:00 to 24:59 at once. Reposting every 1000 ms, the 1500th tick reaches 0 and posts
      // TimeOver.
      examTimeHandler.post(object : Runnable {
         override fun run() {
            exam_time2.text = simpleDateFormat.format(time.toLong())
            time -= 1000
            if (time > 0) {
               exam_time2.text = simpleDateFormat.format(time.toLong())
               examTimeHandler.postDelayed(this, 1000)
            } else EventBus.getDefault().post(TimeOver())
         }
      })
   }
}
