/*
 * Binds each alternative payment method row in the payment sheet list. It casts the item to
 * ApmPayment, draws a brand border when the row's position equals the host's selectedApmIndex and
 * a grey border otherwise, sets the nickname, and picks an icon from payMethod. The border
 * drawable is sized by the view's height, so it is drawn at once only when layout has settled and
 * is otherwise deferred until the next layout.
 */
package payment.sheet

import android.content.Context
import android.view.View
import android.widget.ImageView
import app.list.BaseViewHolder
import unnamed.BaseListAdapter
import com.soltelio.payment.R
import com.soltelio.payment.data.model.ApmPayment
import com.soltelio.payment.theme.ThemeManager

class PaymentMethodAdapter(
        private val host: PaymentSheetFragment,
        context: Context?,
        layoutRes: Int
) : BaseListAdapter<Any>(context!!, layoutRes) {
    override fun bindItem(holder: BaseViewHolder, position: Int, item: Any) {
        val data = item as ApmPayment
        val layout: View = holder.findView(R.id.layoutMethod)
        val isSelected = (host.selectedApmIndex == position)
        
        // Height is only reliable once the view has been laid out and has no pending layout
        // request. Otherwise the selection flag is handed to BorderSelectionListener, to be
        // applied after the next layout pass.
        if (layout.isLaidOut && !layout.isLayoutRequested) {
            layout.background = if (isSelected) ThemeManager.brandBorderDrawable(
                host.requireContext(),
                layout.height
            ) else ThemeManager.greyBorderDrawable(host.requireContext(), layout.height)
        } else {
            layout.addOnLayoutChangeListener(
                BorderSelectionListener(isSelected, host)
            )
        }
        
        holder.setText(data.nickname, R.id.textMethodName)
        
        // A null payMethod and any unrecognised name both fall to the else branch, which gives a
        // transparent drawable instead of an icon.
        val iconRes = when (data.payMethod ?: "") {
            "GooglePay" -> com.soltelio.payment.R.mipmap.ic_google
            "Klarna" -> com.soltelio.payment.R.mipmap.ic_klarna
            else -> com.soltelio.payment.R.drawable.bg_transparency
        }
        (holder.findView(R.id.ivMethodImg) as ImageView).setImageResource(
            iconRes
        )
    }
}
