/*
 * A one-shot layout listener that gives a view a border drawable sized to its laid-out height: the
 * brand border when the selected flag captured at construction is true, the grey border otherwise.
 */
package payment.sheet

import android.view.View
import com.soltelio.payment.theme.ThemeManager

class BorderLayoutListener(
    val selected: Boolean,
    val fragment: PaymentSheetFragment
) : View.OnLayoutChangeListener {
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
        // The listener removes itself first, so the border is built only on the first layout after
        // registration and never again on later resizes.
        view.removeOnLayoutChangeListener(this)
        view.background = if (selected) {
            ThemeManager.brandBorderDrawable(fragment.requireContext(), view.height)
        } else {
            ThemeManager.greyBorderDrawable(fragment.requireContext(), view.height)
        }
    }
}
