/*
 * Shows a list of arbitrary items in a RecyclerView, every row inflated from one layout resource.
 * Subclasses fill each row in bindItem, and this class keeps the item list, the item count and
 * click dispatch. After a row is bound, the theme typeface is applied to it when a typeface
 * provider exists.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soltelio.payment.theme.ThemeManager
import app.list.BaseViewHolder
import app.theme.ViewStyler

abstract class BaseListAdapter<T>(
    val context: Context,
    val layoutResId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Item count, binding and click lookup all read this one list.
     */
    val items = ArrayList<T>()
    var onItemClickListener: ((position: Int, item: T) -> Unit)? = null

    /**
     * A null or empty list leaves the adapter empty, and every row is then redrawn.
     */
    fun setItems(newItems: List<T>?) {
        items.clear()
        if (!newItems.isNullOrEmpty()) {
            items.addAll(newItems)
        }
        notifyDataSetChanged()
    }

    fun getItem(position: Int): T? {
        // An index outside the list gives null, so position 5 with 3 items returns null.
        return if (position in items.indices) items[position] else null
    }

    override fun getItemCount(): Int = items.size

    abstract fun bindItem(holder: BaseViewHolder, position: Int, item: T)

    fun inflateViewHolder(parent: ViewGroup): BaseViewHolder {
        val view = LayoutInflater.from(context).inflate(layoutResId, parent, false)
        val holder = BaseViewHolder(view)
        view.setOnClickListener { v ->
            val adapterPosition = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: holder.adapterPosition
            // A stale or negative position is dropped, so clicks during removal never index past
            // the list.
            if (adapterPosition >= 0 && adapterPosition < items.size) {
                onItemClickListener?.invoke(adapterPosition, items[adapterPosition])
            }
        }
        // Long clicks are not consumed
        view.setOnLongClickListener { v ->
            false
        }
        return holder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val baseHolder = holder as BaseViewHolder
        // Positions past the list bind nothing.
        if (position < items.size) {
            bindItem(baseHolder, position, items[position])
            // Apply theme typeface if provider is available
            val itemView = baseHolder.itemView
            // This runs after bindItem, so the typeface reaches the views the subclass has just
            // filled.
            if (ThemeManager.hasTypefaceProvider()) {
                ViewStyler.applyTypeface(itemView, ThemeManager.resolveTypeface())
            }
        }
    }
}
