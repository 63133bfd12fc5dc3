/*
 * Binds a country row by casting the untyped item to CountryData and showing its name. An item of
 * any other type throws ClassCastException when the row is bound.
 */
package payment.sheet

import android.content.Context
import androidx.annotation.LayoutRes
import app.list.BaseViewHolder
import unnamed.BaseListAdapter
import com.soltelio.payment.R
import com.soltelio.payment.data.model.CountryData

class CountryAdapter(
    context: Context,
    @LayoutRes layoutRes: Int
) : BaseListAdapter<Any>(context, layoutRes) {

    override fun bindItem(holder: BaseViewHolder, position: Int, item: Any) {
        val country = item as CountryData

        holder.setText(country.name, R.id.textCardNumber)
    }
}
