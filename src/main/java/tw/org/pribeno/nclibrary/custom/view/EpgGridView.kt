/*
 * Lays out adapter-supplied item views as a vertically scrolling grid: a vertical column of row
 * layouts, each row holding up to spanCount equal-width cells that each center one item view.
 * setAdapter wires the adapter's notifyDataSetChanged callback to refreshData. refreshData creates
 * or reuses holders cached by index, binds them, chains left and right focus ids from each item to
 * its neighbours, and pads a short last row with empty cells. currentFocusIndex is set by the
 * focus listener each holder is given, and dispatchKeyEvent uses it to swallow left at the first
 * item and right at the last.
 */
package tw.org.pribeno.nclibrary.custom.view

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import tw.org.pribeno.nclibrary.tool.DebugLog

class EpgGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    val TAG = javaClass.simpleName

    /**
     * Holds one horizontal LinearLayout per grid row; row r holds the cells for indices
     * r*spanCount through (r+1)*spanCount-1, followed by empty filler cells when it is the short
     * last row.
     */
    private val root: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Holders keyed by item index; entries survive refreshData and are cleared only by setAdapter.
     */
    private val viewHolderVector: SparseArray<ViewHolder> = SparseArray()

    private var adapter: Adapter<ViewHolder>? = null

    /**
     * Index of the item that last gained focus, as recorded by the listeners refreshData assigns;
     * starts at 0.
     */
    internal var currentFocusIndex: Int = 0

    init {
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(root)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Consuming the event keeps focus from leaving the grid leftwards at item 0; both key down
        // and key up are swallowed.
        if (event?.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && currentFocusIndex == 0) {
            return true
        }
        // The same applies to right at the last item; with no adapter, right is always passed to
        // super.
        if (event?.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
            adapter != null && currentFocusIndex == adapter!!.getItemCount() - 1
        ) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    fun <VH : ViewHolder> setAdapter(adapter: Adapter<VH>?) {
        // A new adapter starts from an empty grid, so no row or holder from the previous adapter
        // is reused.
        viewHolderVector.clear()
        root.removeAllViews()
        @Suppress("UNCHECKED_CAST")
        this.adapter = (adapter as Adapter<ViewHolder>?)

        // When the adapter later calls notifyDataSetChanged, refreshData runs again on this view.
        this.adapter?.notifyDataSetChanged = { refreshData<ViewHolder>() }

        refreshData<ViewHolder>()
    }

    private fun <VH : ViewHolder> refreshData() {
        adapter?.let { it ->
            // Filler cells from an earlier pass are dropped, so the cells added now follow the real
            // ones and the last row keeps one span.
            (root.getChildAt(root.childCount - 1) as LinearLayout?)?.run {
                // A filler is told apart from a real cell by having no child view, since each real
                // cell holds its item view.
                while (childCount > 0 && (getChildAt(childCount - 1) as ViewGroup).childCount == 0) removeViewAt(childCount - 1)
            }
            val itemsCount = it.getItemCount()
            for (i in 0 until itemsCount) {
                // Holders are fetched in ascending index order, which lets getViewHolderWithIndex
                // append a new row exactly when an index enters it.
                val itemViewHolder = getViewHolderWithIndex<VH>(it, i)
                it.onBindViewHolder(itemViewHolder, i)
            }

            if (itemsCount > 0) {
                for (i in 0 until itemsCount) {
                    val itemViewHolder = getViewHolderWithIndex<VH>(it, i)
                    // The loop index i is captured, so each listener records its own item;
                    // listeners are replaced on every refresh.
                    itemViewHolder.focusedListener = object : OnFocusChangeListener {
                        override fun onFocusChange(v: View?, hasFocus: Boolean) {
                            if (hasFocus) {
                                currentFocusIndex = i
                            }
                        }
                    }

                    // Focus ids run through the items as one line: with spanCount 6, item 6 points
                    // left to item 5 at the end of the row above, and item 5 points right to item
                    // 6.
                    if (i > 0) {
                        itemViewHolder.itemView.nextFocusLeftId =
                            viewHolderVector.get(i - 1).itemView.id
                    }
                    if (i < itemsCount - 1) {
                        itemViewHolder.itemView.nextFocusRightId = viewHolderVector.get(i + 1).itemView.id
                    }
                }

                // Example: 14 items with spanCount 6 fill rows of 6, 6 and 2, so lastCellColumn is
                // 2 and four fillers follow the two real cells; 12 items give 0 and no fillers.
                val lastCellColumn = itemsCount % it.spanCount
                if (lastCellColumn != 0) {
                    DebugLog.i(TAG, "spanCount: " + it.spanCount + ",  lastCellColumn: " + lastCellColumn)
                    val lastContainer = root.getChildAt(root.childCount - 1) as LinearLayout

                    // insert empty cell to make width evenly
                    val emptyMarginWeight = it.spanCount - lastCellColumn
                    // Fillers get the same zero width and weight 1 as real cells, so each takes
                    // one column.
                    val itemContainerParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f)
                    for (i in 0 until emptyMarginWeight) {
                        DebugLog.i(TAG, "add empty layout")
                        val emptyLinearLayout = FrameLayout(context)
                        lastContainer.addView(emptyLinearLayout, itemContainerParams)
                    }
                }

            }


        }
    }

    fun <VH : ViewHolder> getViewHolderWithIndex(index: Int): VH? {
        @Suppress("UNCHECKED_CAST")
        return viewHolderVector.get(index, null) as VH?
    }

    /**
     * Reuses the cached holder or builds a new cell for it; either way the holder's position is
     * set to index.
     */
    private fun <VH : ViewHolder> getViewHolderWithIndex(adapter: Adapter<ViewHolder>, index: Int): VH {
        var viewHolder = viewHolderVector.get(index, null)
        if (viewHolder != null) {
            viewHolder.position = index
        } else {
            val spanCount = adapter.spanCount

            // Example: index 13 with spanCount 6 is in row 2, which is created here if root has
            // only rows 0 and 1.
            val currentRow = index / spanCount

            val itemRoot: LinearLayout =
                if (root.childCount <= currentRow) {
                    LinearLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT
                        )
                        // insert new linear layout for each row
                        root.addView(this)
                    }
                } else {
                    root.getChildAt(currentRow) as LinearLayout
                }

            val itemContainerParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f)
            val itemContainer = FrameLayout(context)

            itemRoot.addView(itemContainer, itemContainerParams)

            // generate ViewHolder
            viewHolder = adapter.onCreateViewHolder(inflater, root).apply {
                // FrameLayout.addView converts the item view's layout params to
                // FrameLayout.LayoutParams, so the cast below holds and the view is centered in
                // its cell.
                itemContainer.addView(this.itemView)
                (this.itemView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
            }

            viewHolderVector.put(index, viewHolder)
            viewHolder.position = index
        }

        @Suppress("UNCHECKED_CAST")
        return viewHolder as VH

    }

    fun adapter(): Adapter<ViewHolder>? = adapter

    /**
     * spanCount is the number of columns; it must be above zero, because rows and the last-row
     * fill are found by dividing and taking the remainder by it.
     */
    abstract class Adapter<VH : ViewHolder>(val spanCount: Int = DefaultSpanCount) {

        abstract fun getItemCount(): Int

        abstract fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): VH

        abstract fun onBindViewHolder(holder: VH, position: Int)

        /**
         * setAdapter replaces this with a call that refreshes the view; until then, calling it
         * does nothing.
         */
        var notifyDataSetChanged: (() -> Unit) = {}
    }

    open class ViewHolder(val itemView: View) {

        init {
            // Each item view gets a generated id, so its neighbours can name it in nextFocusLeftId
            // and nextFocusRightId.
            itemView.id = View.generateViewId()
        }

        var position: Int = 0

        var focusedListener: View.OnFocusChangeListener? = null

    }

    companion object {
        private const val DefaultSpanCount = 6
    }
}
