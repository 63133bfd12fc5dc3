/*
 * A one-shot layout listener that gives a view the muted fill sized to its laid-out height.
 */
package app.theme

import android.content.Context
import android.view.View
import com.soltelio.payment.theme.ThemeManager

class MutedFillListener(private val context: Context) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        view.removeOnLayoutChangeListener(this)
        view.background = ThemeManager.mutedFillDrawable(context, view.height)
    }
}
