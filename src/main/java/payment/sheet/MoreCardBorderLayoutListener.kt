/*
 * Draws a brand or grey border on a view once it has been laid out, because the drawable is sized
 * by the view's height. It removes itself on the first call, so it fires only once. It uses the
 * PaymentMoreCardFragment host for a context, and requireContext throws if that host is detached
 * when layout happens.
 */
package payment.sheet

import android.view.View
import com.soltelio.payment.theme.ThemeManager

class MoreCardBorderLayoutListener(
    private val brand: Boolean,
    private val host: PaymentMoreCardFragment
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
        view.background = if (brand) ThemeManager.brandBorderDrawable(
            host.requireContext(),
            view.height
        )
        else ThemeManager.greyBorderDrawable(host.requireContext(), view.height)
    }
}
