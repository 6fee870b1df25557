/*
 * Builds a BlendModeColorFilter from a color and blend mode; empty() does nothing.
 */
package ca.sytera.license.Utils

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter

object BlendModeFilters {

	fun colorFilter(color: Int, mode: BlendMode): BlendModeColorFilter = BlendModeColorFilter(color, mode)

    fun empty() {

    }
}
