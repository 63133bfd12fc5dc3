/*
 * Gives a view the disabled-box background once layout has given it a height. The CardCvvFragment
 * host is used only for its context, which must still be attached when layout happens.
 */
package payment.sheet

import android.view.View
import com.soltelio.payment.theme.ThemeManager
import sheet.PaymentCardCvvFragment

class DisabledBoxLayoutListener(private val host: PaymentCardCvvFragment) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // The listener removes itself first, so it runs only once even if setting the background
        // triggers another layout.
        v.removeOnLayoutChangeListener(this)
        v.background = ThemeManager.disabledBoxDrawable(
            host.requireContext(),
            v.height
        )
    }
}
