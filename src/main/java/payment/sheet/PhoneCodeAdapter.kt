/*
 * Binds a phone-code row by casting the untyped item to PhoneCodeData and showing its name
 * followed by the code, so a name "France" with code 33 reads "France (+33)".
 */
package payment.sheet

import android.content.Context
import androidx.annotation.LayoutRes
import app.list.BaseViewHolder
import unnamed.BaseListAdapter
import com.soltelio.payment.R
import com.soltelio.payment.data.model.PhoneCodeData

class PhoneCodeAdapter(
    context: Context,
    @LayoutRes layoutRes: Int
) : BaseListAdapter<Any>(context, layoutRes) {

    override fun bindItem(holder: BaseViewHolder, position: Int, item: Any) {
        item as PhoneCodeData
        holder.setText(item.name + " (+${item.phoneCode})", R.id.textCardNumber)
    }
}
