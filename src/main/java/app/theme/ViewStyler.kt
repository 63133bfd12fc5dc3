/*
 * Gives views height-dependent backgrounds from ThemeManager and applies a typeface down a view
 * tree. The background helpers use the current height when a completed layout exists. Otherwise
 * they register a layout-change listener that runs later. applyTypeface recurses through ViewGroup
 * children.
 */
package app.theme

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.soltelio.payment.theme.ThemeManager

object ViewStyler {

    fun applyGreyBorders(context: Context, views: List<View>) {
        views.forEach { view ->
            if (view.isLaidOut && !view.isLayoutRequested) {
                view.background = ThemeManager.greyBorderDrawable(context, view.height)
            } else {
                // Height is not known yet; apply the border once layout has run
                view.addOnLayoutChangeListener(GreyBorderListener(context))
            }
        }
    }

    fun applyMutedFill(context: Context, views: List<View>) {
        views.forEach { view ->
            if (view.isLaidOut && !view.isLayoutRequested) {
                view.background = ThemeManager.mutedFillDrawable(context, view.height)
            } else {
                // Height is not known yet; apply the fill once layout has run
                view.addOnLayoutChangeListener(MutedFillListener(context))
            }
        }
    }

    fun applyTypeface(view: View, typeface: Typeface) {
        // Views that are neither TextView nor ViewGroup are left unchanged, and a group with no
        // children ends the recursion.
        when (view) {
            is TextView -> view.typeface = typeface
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    applyTypeface(view.getChildAt(i), typeface)
                }
            }
        }
    }
}
