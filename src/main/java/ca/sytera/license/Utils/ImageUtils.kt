/*
 * Converts between dp and pixels and resolves color resources across Android versions.
 */
package ca.sytera.license.Utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics

object ImageUtils {

        /**
         * Scale is densityDpi over 160; at 320 dpi, 10 dp rounds to 20 px, and pxToDp divides by
         * the same scale instead.
         */
        fun dpToPx(dp: Int, context: Context): Int = Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT));

        fun pxToDp(px: Int, context: Context): Int = Math.round(px / (context.getResources().getDisplayMetrics().densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT));

        fun color(activity: Activity, color: Int): Int {
                // API 23 added the theme-taking getColor; older devices use the single-argument
                // form.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activity.applicationContext.resources.getColor(color, null)
                } else {
                        activity.applicationContext.resources.getColor(color)
                }
        }
}
