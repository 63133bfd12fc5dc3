/*
 * Builds a ThreeDsFragment whose arguments bundle carries the token, config, redirect URL, source
 * and payment method under fixed string keys.
 */
package payment.sheet

import android.os.Bundle
import com.soltelio.payment.PaymentConfig

/**
 * 创建 ThreeDsFragment 并写入启动参数。
 */
object ThreeDsFragmentFactory {
    fun newInstance(
        token: String,
        config: PaymentConfig,
        threeDRedirectUrl: String,
        source: String,
        paymentMethod: String?
    ): ThreeDsFragment {
        val fragment = ThreeDsFragment()
        val args = Bundle().apply {
            putString("arg_token", token)
            putParcelable("arg_config", config)
            putString("threeDRedirectUrl", threeDRedirectUrl)
            putString("threeDSource", source)
            // paymentMethod may be null, in which case the bundle stores a null entry under its
            // key.
            putString("threeDPaymentMethod", paymentMethod)
        }
        fragment.arguments = args
        return fragment
    }
}
