/*
 * Shows one card-brand icon per row, mapping each brand string to a drawable through
 * CardUtils.getCardIconRes, the same lookup the saved-card list uses.
 */
package payment.sheet

import android.content.Context
import android.widget.ImageView
import androidx.annotation.LayoutRes
import app.list.BaseViewHolder
import unnamed.BaseListAdapter
import com.soltelio.payment.R
import payment.util.CardUtils

class CardTypeAdapter(
    context: Context,
    @LayoutRes layoutResId: Int
) : BaseListAdapter<String>(context, layoutResId) {
    override fun bindItem(holder: BaseViewHolder, position: Int, data: String) {
        val iconRes = CardUtils.getCardIconRes(data)
        (holder.findView(R.id.imageTypeCard) as ImageView).setImageResource(iconRes)
    }
}
