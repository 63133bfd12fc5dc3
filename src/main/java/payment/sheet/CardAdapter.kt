/*
 * Binds each saved-card row with a border showing whether it is the fragment's selected row, a
 * brand icon, the masked card number and a "more" button. The fragment owns the selection through
 * selectedIndex, and the adapter reads it on every bind, so a new selection appears only after
 * rows are rebound. Taps on the "more" button go back to the fragment as a row position.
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

class CardAdapter(
    val fragment: PaymentMoreCardFragment,
    context: Context,
    @LayoutRes layoutRes: Int
) : BaseListAdapter<CardInfo>(context, layoutRes) {

    override fun bindItem(holder: BaseViewHolder, position: Int, item: CardInfo) {
        val layoutCard: View = holder.findView(R.id.layoutCard)
        // A row counts as selected only when its position equals selectedIndex. With selectedIndex
        // at 2, only position 2 gets the brand border and every other row gets the grey one.
        val selected = fragment.selectedIndex == position
        // Both border drawables are sized from the card's height, so they are built right away
        // only once the view has a settled layout.
        if (layoutCard.isLaidOut && !layoutCard.isLayoutRequested) {
            layoutCard.background = if (selected) {
                ThemeManager.brandBorderDrawable(fragment.requireContext(), layoutCard.height)
            } else {
                ThemeManager.greyBorderDrawable(fragment.requireContext(), layoutCard.height)
            }
        } else {
            // Size is not known yet, so draw the border once layout has happened
            layoutCard.addOnLayoutChangeListener(
                MoreCardBorderLayoutListener(selected, fragment)
            )
        }

        // orEmpty passes an empty string instead of null when brand or number is missing.
        val iconRes = CardUtils.getCardIconRes(item.paymentBrand.orEmpty())
        (holder.findView(R.id.imageCard) as ImageView).setImageResource(iconRes)
        holder.setText(
            CardUtils.maskCardNumber(item.number.orEmpty()),
            R.id.textCardNumber
        )

        (holder.findView(R.id.imageCardMore) as ImageView).setOnClickListener { view ->
            selectCard(fragment, position, view)
        }
    }

    /**
     * Reports only the row position; the fragment decides what the more action does.
     */
    private fun selectCard(fragment: PaymentMoreCardFragment, position: Int, view: View) {
        fragment.showDeleteDialog(position)
    }
}
