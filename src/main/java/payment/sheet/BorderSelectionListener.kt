/*
 * Has the same one-shot behaviour. On its first layout callback the view unregisters this listener
 * and gets a brand border when selected is true, else a grey one, built from its laid-out height.
 */
package payment.sheet

import android.view.View
import com.soltelio.payment.theme.ThemeManager

class BorderSelectionListener(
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
        view.removeOnLayoutChangeListener(this)
        view.background = if (selected) {
            // requireContext throws if the fragment is no longer attached when this layout pass
            // runs.
            ThemeManager.brandBorderDrawable(fragment.requireContext(), view.height)
        } else {
            ThemeManager.greyBorderDrawable(fragment.requireContext(), view.height)
        }
    }
}
