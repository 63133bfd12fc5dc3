/*
 * Binds a province row by casting the untyped item to Province and showing its name in the shared
 * textCardNumber view; any other item type throws ClassCastException.
 */
package payment.sheet

import android.content.Context
import androidx.annotation.LayoutRes
import app.list.BaseViewHolder
import unnamed.BaseListAdapter
import com.soltelio.payment.R
import com.soltelio.payment.data.model.Province

class ProvinceAdapter(
    context: Context,
    @LayoutRes layoutRes: Int
) : BaseListAdapter<Any>(context, layoutRes) {

    override fun bindItem(holder: BaseViewHolder, position: Int, item: Any) {
        val province = item as Province
        holder.setText(province.name, R.id.textCardNumber)
    }
}
