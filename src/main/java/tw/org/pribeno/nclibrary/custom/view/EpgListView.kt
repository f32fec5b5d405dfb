/*
 * Shows adapter-supplied item views in a single horizontally scrolling row, each item view a
 * direct child of one LinearLayout. setAdapter hooks the adapter's notifyDataSetChanged to
 * refreshData. refreshData trims surplus children, creates or reuses holders cached by index,
 * binds them, and links left and right focus ids between neighbours, with wrap-around between the
 * last and the first. Child i of root stays holder i's item view because holders are created in
 * ascending index order and removed from the end. dispatchKeyEvent uses currentFocusIndex to
 * swallow left at the first item and right at the last.
 */
package tw.org.pribeno.nclibrary.custom.view

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

class EpgListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    val TAG = javaClass.simpleName

    /**
     * Item views are added straight into this row in index order, and the row scrolls as one wide
     * strip.
     */
    private val root: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private val viewHolderVector: SparseArray<ViewHolder> = SparseArray()

    private var adapter: Adapter<ViewHolder>? = null

    internal var currentFocusIndex: Int = 0

    init {
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(root)
    }

    /**
     * Consuming left at item 0 and right at the last item keeps focus from leaving the list
     * sideways; without an adapter, only the left case applies.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event?.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && currentFocusIndex == 0) {
            return true
        }
        if (event?.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
            adapter != null && currentFocusIndex == adapter!!.getItemCount() - 1
        ) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Cached holders and child views are kept for the same adapter, and dropped for another one,
     * whose holders may be of another class.
     */
    fun <VH : ViewHolder> setAdapter(adapter: Adapter<VH>?) {
        if (adapter !== this.adapter) {
            viewHolderVector.clear()
            root.removeAllViews()
        }
        @Suppress("UNCHECKED_CAST")
        this.adapter = (adapter as Adapter<ViewHolder>?)

        // The adapter's notifyDataSetChanged now reruns refreshData on this view; setting the same
        // adapter again keeps its cached holders.
        this.adapter?.notifyDataSetChanged = { refreshData<ViewHolder>() }

        refreshData<ViewHolder>()
    }

    private fun <VH : ViewHolder> refreshData() {
        adapter?.let { it->
            val itemsCount = it.getItemCount()
            // Holders past the new count are dropped, so no stale item stays on screen.
            while (root.childCount > itemsCount) {
                // The holder key equals the child index, since child i is holder i's view; going
                // from 5 items to 3 removes child and holder 4, then child and holder 3.
                viewHolderVector.remove(root.childCount - 1)
                root.removeViewAt(root.childCount - 1)
            }
            for (i in 0 until itemsCount) {
                val itemViewHolder = getViewHolderWithIndex<VH>(it, i)
                // getViewHolderWithIndex here does not set position, so it is set before binding.
                itemViewHolder.position = i
                it.onBindViewHolder(itemViewHolder, i)
            }

            if (itemsCount > 0) {
                for (i in 0 until itemsCount) {
                    val itemViewHolder = getViewHolderWithIndex<VH>(it, i)
                    // Points each holder back to the list that shows it.
                    itemViewHolder.parentScroller = this
                    // Captures the loop index i, so focus on an item records its own index; the
                    // listener is replaced on every refresh.
                    itemViewHolder.focusedListener = object : OnFocusChangeListener {
                        override fun onFocusChange(v: View?, hasFocus: Boolean) {
                            if (hasFocus) {
                                currentFocusIndex = i
                            }
                        }
                    }

                    // Neighbour links use the ids generated in ViewHolder, so item 2 points left
                    // to item 1 and right to item 3.
                    if (i > 0) {
                        itemViewHolder.itemView.nextFocusLeftId =
                            viewHolderVector.get(i - 1).itemView.id
                    }
                    if (i < itemsCount - 1) {
                        itemViewHolder.itemView.nextFocusRightId = viewHolderVector.get(i + 1).itemView.id
                    }
                }

                // wrap focus around between the first and the last item
                root.getChildAt(0).nextFocusLeftId = root.getChildAt(itemsCount - 1).id
                // Root children are the holders' item views, so these are the first and last
                // items; with a single item, both ids name that item itself.
                root.getChildAt(itemsCount - 1).nextFocusRightId = root.getChildAt(0).id
            }


        }
    }

    /**
     * Returns the cached holder, or null if none has been created for that index.
     */
    fun <VH : ViewHolder> getViewHolderWithIndex(index: Int): VH? {
        @Suppress("UNCHECKED_CAST")
        return viewHolderVector.get(index, null) as VH?
    }

    private fun <VH : ViewHolder> getViewHolderWithIndex(adapter: Adapter<ViewHolder>, index: Int): VH {
        var viewHolder = viewHolderVector.get(index, null)
        // A new holder's view is appended at the end of root, so indices must be requested in
        // ascending order for child i to match holder i.
        if (viewHolder == null) {
            viewHolder = adapter.onCreateViewHolder(inflater, root).apply {
                root.addView(this.itemView)
            }

            viewHolderVector.put(index, viewHolder)
        }

        @Suppress("UNCHECKED_CAST")
        return viewHolder as VH

    }

    fun adapter(): Adapter<ViewHolder>? = adapter

    abstract class Adapter<VH : ViewHolder> {

        abstract fun getItemCount(): Int

        abstract fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): VH

        abstract fun onBindViewHolder(holder: VH, position: Int)

        var notifyDataSetChanged: (() -> Unit) = {}
    }

    open class ViewHolder(val itemView: View) {

        init {
            // The generated id is what neighbouring items store in their next-focus ids.
            itemView.id = View.generateViewId()
        }

        var position: Int = 0

        var focusedListener: View.OnFocusChangeListener? = null
        var parentScroller: HorizontalScrollView? = null

    }
}
