/*
 * Stand-in for AndroidX's RecyclerView (an AAR), enough for a vertical list: a ScrollView over a
 * vertical LinearLayout whose rows are made anew from the adapter on every notify call. Holders
 * of replaced rows get NO_POSITION.
 */
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

open class RecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ScrollView(context, attrs) {

    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var holders: List<ViewHolder> = emptyList()

    init {
        addView(rows, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    var layoutManager: LayoutManager? = null

    var adapter: Adapter<*>? = null
        set(value) {
            field?.recyclerView = null
            field = value
            value?.recyclerView = this
            rebuild()
        }

    fun scrollToPosition(position: Int) {
        rows.getChildAt(position)?.let { scrollTo(0, it.top) }
    }

    internal fun rebuild() {
        holders.forEach { it.position = NO_POSITION }
        rows.removeAllViews()
        holders = adapter?.createRows(rows) ?: emptyList()
    }

    abstract class Adapter<VH : ViewHolder> {
        internal var recyclerView: RecyclerView? = null

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH

        abstract fun onBindViewHolder(holder: VH, position: Int)

        abstract fun getItemCount(): Int

        internal fun createRows(parent: ViewGroup): List<VH> = (0 until getItemCount()).map { position ->
            onCreateViewHolder(parent, 0).also { holder ->
                holder.position = position
                onBindViewHolder(holder, position)
                parent.addView(holder.itemView)
            }
        }

        fun notifyDataSetChanged() {
            recyclerView?.rebuild()
        }

        fun notifyItemInserted(position: Int) = notifyDataSetChanged()

        fun notifyItemChanged(position: Int) = notifyDataSetChanged()

        fun notifyItemRemoved(position: Int) = notifyDataSetChanged()
    }

    abstract class ViewHolder(val itemView: View) {
        internal var position = NO_POSITION

        val bindingAdapterPosition: Int
            get() = position
    }

    abstract class LayoutManager

    companion object {
        const val NO_POSITION = -1
    }
}

/** Lays the rows out one under another, which is the only layout the stand-in has. */
class LinearLayoutManager(context: Context?) : RecyclerView.LayoutManager()
