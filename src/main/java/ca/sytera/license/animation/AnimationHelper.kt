/*
 * Holds a hint limit of 3 and clears animations on two buttons.
 */
package ca.sytera.license.animation

import android.widget.Button

object AnimationHelper {

	const val hintLimit = 3

    fun clearAnims(button1: Button, button2: Button) {
		button1.clearAnimation()
		button2.clearAnimation()
	}
}
