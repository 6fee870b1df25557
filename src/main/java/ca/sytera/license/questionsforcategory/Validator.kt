/*
 * Holds input checks for the quiz: whether a question number is within the loaded questions, and
 * whether a tap came too soon after the last one.
 */
package ca.sytera.license.questionsforcategory

import android.os.SystemClock
import android.widget.EditText

import ca.sytera.license.ChoosedValues

object Validator {
    var mLastClickTime: Long = 0

    fun validateNumber(et: EditText, number: Int) =
        if (number < ChoosedValues.questions.size) {
            true
        } else {
            false
        }

    fun fastClicking(): Boolean {
        // A rejected tap leaves the timestamp unchanged, so the 500 ms window runs from the last
        // accepted tap.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return true
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        return false
    }
}
