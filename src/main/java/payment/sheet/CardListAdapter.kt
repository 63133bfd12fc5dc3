/*
 * Binds saved cards into a list. Each row shows the brand icon and the masked number, and its more
 * icon opens the delete dialog for that position. A row gets a brand border when its position
 * equals the fragment's selectedCardIndex and a grey border otherwise.
 */
package payment.sheet

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.annotation.LayoutRes
import app.list.BaseViewHolder
import unnamed.BaseListAdapter
import com.soltelio.payment.R
import com.soltelio.payment.data.model.CardInfo
import com.soltelio.payment.theme.ThemeManager
import payment.util.CardUtils

class CardListAdapter(
    val fragment: PaymentSheetFragment,
    context: Context,
    @LayoutRes layoutResId: Int
) : BaseListAdapter<CardInfo>(context, layoutResId) {

    override fun bindItem(holder: BaseViewHolder, position: Int, data: CardInfo) {
        val container = holder.findView(R.id.layoutCard)
        val isSelected = fragment.selectedCardIndex == position
        // A row that has not been measured yet gets a one-shot BorderLayoutListener carrying the
        // selection state decided now, so its border is built once the height is known.
        if (container.isLaidOut && !container.isLayoutRequested) {
            container.background = if (isSelected) {
                ThemeManager.brandBorderDrawable(fragment.requireContext(), container.height)
            } else {
                ThemeManager.greyBorderDrawable(fragment.requireContext(), container.height)
            }
        } else {
            container.addOnLayoutChangeListener(BorderLayoutListener(isSelected, fragment))
        }
        // A null brand or card number becomes an empty string before CardUtils sees it.
        val iconRes = CardUtils.getCardIconRes(data.paymentBrand.orEmpty())
        (holder.findView(R.id.imageCard) as ImageView).setImageResource(iconRes)
        holder.setText(CardUtils.maskCardNumber(data.number.orEmpty()), R.id.textCardNumber)
        (holder.findView(R.id.imageCardMore) as ImageView).setOnClickListener {
            fragment.showDeleteCardDialog(position)
        }
    }
}
