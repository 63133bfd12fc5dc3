/*
 * Binds each card-type row. The item must be a String type name, which CardUtils maps to the icon
 * shown in imageTypeCard. Any other item type throws ClassCastException at the cast.
 */
package payment.sheet

import android.content.Context
import android.widget.ImageView
import app.list.BaseViewHolder
import unnamed.BaseListAdapter
import com.soltelio.payment.R
import payment.util.CardUtils

class AddCardTypeAdapter(
        context: Context?,
        layoutRes: Int
) : BaseListAdapter<Any>(context!!, layoutRes) {
    override fun bindItem(holder: BaseViewHolder, position: Int, item: Any) {
        val type = item as String
        (holder.findView(R.id.imageTypeCard) as ImageView)
            .setImageResource(CardUtils.getCardIconRes(type))
    }
}
