/*
 * Caches a row's child views by resource id, so repeated binds skip findViewById, and provides a
 * text setter built on that cache.
 */
package app.list

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    private val context: Context = itemView.context

    // 根据Id查找控件
    fun findView(resId: Int): View {
        var view = views.get(resId)
        if (view == null) {
            view = itemView.findViewById(resId)
            // An id with no matching view stores null, so the lookup is tried again on every call
            // and the !! below throws.
            views.put(resId, view)
        }
        return view!!
    }

    fun setText(text: String?, viewId: Int) {
        val tv = findView(viewId) as TextView
        tv.text = text ?: ""
    }
}
