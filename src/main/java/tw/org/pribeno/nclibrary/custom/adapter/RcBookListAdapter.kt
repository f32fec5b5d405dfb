/*
 * Shows a list of Book objects as poster tiles in an EpgListView, loading each poster with Glide
 * and opening the book's intro fragment when a tile is clicked. The adapter keeps its own copy of
 * the list, replaced as a whole by refresh or refreshList. Its constructor stores the poster size
 * in companion fields, which every view holder reads while animating. When a tile gains focus, its
 * top margin shrinks to zero while its poster grows to 110% over 300 ms, and losing focus plays
 * the reverse; each focus change is then passed on to focusedListener.
 */
package tw.org.pribeno.nclibrary.custom.adapter

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import tw.org.pribeno.nclibrary.Main
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.model.Book

class RcBookListAdapter(private val activity: Main)
    : EpgListView.Adapter<RcBookListAdapter.EpgViewHolder>(){
    private val TAG = RcBookListAdapter::class.java.simpleName
    private val resources = activity.resources
    /**
     * Filled only by copying, so the caller's list is not kept; passing this same list back to
     * refresh would clear it before the copy and leave it empty.
     */
    private var bookList: ArrayList<Book> = ArrayList()
    companion object {
        // Shared by all instances, so each new adapter overwrites these pixel sizes, and the focus
        // animations scale from them rather than from the poster's current size.
        var defaultPosterWidth = 0
        var defaultPosterHeight = 0
    }

    init {
        defaultPosterWidth = resources.getDimensionPixelSize(R.dimen.defaultEpgPosterWidth)
        defaultPosterHeight = resources.getDimensionPixelSize(R.dimen.defaultEpgPosterHeight)
    }

    override fun getItemCount() = bookList.size

    fun refresh(list: ArrayList<Book>) {
        bookList.clear()
        bookList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Does exactly what refresh does: the old items are dropped, the new ones copied in and the
     * whole list redrawn.
     */
    fun refreshList(list: ArrayList<Book>) {
        bookList.clear()
        bookList.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): EpgViewHolder {
        val view = inflater.inflate(R.layout.recycler_item_program, container, false)
        return EpgViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
        val book = bookList[position]
        // SIZE_ORIGINAL asks Glide for the image at its source size, and the listener is handed
        // this holder's progress bar.
        Glide.with(activity)
                .load(book.posterUrl)
                .listener(EpgListAdapter.ResourceLoadFinishListener(holder.progressBar))
                .apply(RequestOptions().override(Target.SIZE_ORIGINAL))
                .into(holder.imagePoster)
        holder.textTip.text = book.title
        // Replaces the empty listener set in the holder's init; the true flag is passed through to
        // changeFragment unchanged.
        holder.itemView.setOnClickListener {
            activity.changeFragment(BookIntro.instance(book), true)
        }
    }

    class EpgViewHolder(itemView: View) : EpgListView.ViewHolder(itemView) {
        private val imagePlay: ImageView = itemView.findViewById(R.id.imagePlay)
        val imageTagHot: View = itemView.findViewById(R.id.imageTagHot)
        val imagePoster: ImageView = itemView.findViewById(R.id.imagePoster)
        val textTip: TextView = itemView.findViewById(R.id.textTitle)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        /**
         * Read once from the inflated layout, which must carry LinearLayout.LayoutParams or this
         * cast throws; the focus animations run between this margin and 0.
         */
        val defaultMargin = (itemView.layoutParams as LinearLayout.LayoutParams).topMargin

        init {
            // A click listener, even an empty one, makes the tile clickable before any book is
            // bound to it.
            if (!itemView.hasOnClickListeners()) {
                itemView.setOnClickListener {}
            }
            // The int overload of setFocusable exists only from API 26 on, so older devices skip
            // this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                itemView.setFocusable(View.FOCUSABLE)
            }
            itemView.isFocusableInTouchMode = true
            // Lift the item and enlarge its poster while it has focus
            itemView.setOnFocusChangeListener { view, hasFocus ->
                if (imagePlay.isEnabled)
                    // The play icon shows only while the tile has focus, and a disabled icon is
                    // left as it is.
                    imagePlay.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE

                when {
                    hasFocus -> {
                        val itemLP = itemView.layoutParams as LinearLayout.LayoutParams
                        val imageLP = imagePoster.layoutParams as FrameLayout.LayoutParams
                        // For a 20 px default margin and a 200×300 px poster, focus moves the
                        // margin from 20 to 0 and the poster from 200×300 to 220×330, with toInt
                        // dropping any fractions along the way.
                        val animatorMargin = ValueAnimator.ofInt(defaultMargin, 0)
                        animatorMargin.duration = 300
                        animatorMargin.addUpdateListener {
                            itemLP.topMargin = it.animatedValue as Int; itemView.layoutParams = itemLP
                        }
                        val animatorSize = ValueAnimator.ofFloat(1f, 1.1f)
                        animatorSize.duration = 300
                        animatorSize.addUpdateListener {
                            val scale = it.animatedValue as Float
                            imageLP.width = (defaultPosterWidth * scale).toInt()
                            imageLP.height = (defaultPosterHeight * scale).toInt()
                            imagePoster.layoutParams = imageLP
                        }
                        val animatorSet = AnimatorSet()
                        animatorSet.duration = 300
                        animatorSet.playTogether(animatorMargin, animatorSize)
                        animatorSet.start()
                    }
                    // Runs the same two animators in reverse, so the tile returns to defaultMargin
                    // and to the companion poster size.
                    !hasFocus -> {
                        val itemLP = itemView.layoutParams as LinearLayout.LayoutParams
                        val imageLP = imagePoster.layoutParams as FrameLayout.LayoutParams
                        val animatorMargin = ValueAnimator.ofInt(0, defaultMargin)
                        animatorMargin.duration = 300
                        animatorMargin.addUpdateListener {
                            itemLP.topMargin = it.animatedValue as Int
                            itemView.layoutParams = itemLP
                        }
                        val animatorSize = ValueAnimator.ofFloat(1.1f, 1f)
                        animatorSize.duration = 300
                        animatorSize.addUpdateListener {
                            val scale = it.animatedValue as Float
                            imageLP.width = (defaultPosterWidth * scale).toInt()
                            imageLP.height = (defaultPosterHeight * scale).toInt()
                            imagePoster.layoutParams = imageLP
                        }
                        val animatorSet = AnimatorSet()
                        animatorSet.duration = 300
                        animatorSet.playTogether(animatorMargin, animatorSize)
                        animatorSet.start()
                    }
                }
                // Called right after the animation starts, so the outside listener sees each focus
                // change without waiting for the animation to finish.
                focusedListener?.onFocusChange(view, hasFocus)
            }
        }
    }
}
