/*
 * Binds a list of Program items into EpgGridView cells that show a poster, a title and a hot tag,
 * and opens an intro fragment on the Main activity when a cell is clicked. refreshList replaces
 * the adapter's own copy of the list and triggers a rebind. onCreateViewHolder inflates a cell,
 * and onBindViewHolder fills it, loading the poster with Glide while a ResourceLoadFinishListener
 * hides the cell's progress bar. Each EpgViewHolder animates its own focus changes, scaling the
 * poster from the companion size fields that the adapter's constructor fills from resources.
 */
package tw.org.pribeno.nclibrary.custom.adapter

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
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
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.target.Target

import tw.org.pribeno.nclibrary.Main
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.custom.view.EpgGridView
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.ebook.EbookIntro
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.fragments.vod.VodIntro
import tw.org.pribeno.nclibrary.model.Program

open class EpgGridAdapter(private val activity: Main) : EpgGridView.Adapter<EpgGridAdapter.EpgViewHolder>() {

    private val TAG = javaClass.simpleName

    private val resources = activity.resources

    private val programList = ArrayList<Program>()

    /**
     * These are shared through the companion, so each new adapter overwrites them, and every view
     * holder reads them when it computes animated poster sizes.
     */
    companion object {
        var defaultPosterWidth = 0
        var defaultPosterHeight = 0
    }

    init {
        defaultPosterWidth = resources.getDimensionPixelSize(R.dimen.defaultEpgPosterWidth)
        defaultPosterHeight = resources.getDimensionPixelSize(R.dimen.defaultEpgPosterHeight)
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list stay
     * unseen until the next call. A null list leaves the grid empty, and notifyDataSetChanged then
     * rebinds every cell.
     */
    fun refreshList(list: ArrayList<Program>?) {
        programList.clear()
        if (list != null) {
            programList.addAll(list)
        }

        notifyDataSetChanged()
    }

    override fun getItemCount() = programList.size

    override fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): EpgViewHolder {
        val view = inflater.inflate(R.layout.recycler_item_program, container, false)
        return EpgViewHolder(view)
    }

    override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
        val program = programList[holder.position]

        // The poster is requested at its original size, with a black drawable on error.
        // waitForLayout delays the load until the ImageView has been measured, and the listener
        // hides this cell's progress bar on either outcome.
        Glide.with(activity).load(program.posterUrl)
            .listener(ResourceLoadFinishListener(holder.progressBar))
            .apply(RequestOptions().override(Target.SIZE_ORIGINAL).error(ColorDrawable(Color.BLACK)))
            .into(DrawableImageViewTarget(holder.imagePoster).waitForLayout())

        holder.textTip.text = program.title

        // The pid prefix tells which intro page the program opens
        holder.itemView.setOnClickListener {
            // Matching ignores case. A pid starting with "1" opens VodIntro and one starting with
            // "6" opens EbookIntro; any prefix other than these and "2" makes the click do
            // nothing.
            if (program.pid.startsWith("1", true)) {
                activity.changeFragment(VodIntro.instance(program), true)
            } else if (program.pid.startsWith("6", true)) {
                activity.changeFragment(EbookIntro.instance(program), true)
            } else if (program.pid.startsWith("2", true)) {
                // A "2" pid opens BookIntro with the matching entry from
                // DataManager.bookRecommendPrograms rather than with the bound program. If that
                // list is null or has no entry with the same pid, the click returns without
                // navigating.
                val book = DataManager.bookRecommendPrograms?.firstOrNull { it.pid == program.pid } ?: return@setOnClickListener
                activity.changeFragment(BookIntro.instance(book), true)
            }
        }

        // This is set both ways on every bind because holders are reused and would otherwise keep
        // the tag of an earlier program.
        holder.imageTagHot.visibility = if (program.isHot) View.VISIBLE else View.GONE
    }

    class ResourceLoadFinishListener(private val progressBar: View? = null) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            // Returning false lets Glide go on to put the error drawable or the loaded drawable
            // into the target itself.
            return false
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                     dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            progressBar?.visibility = View.GONE
            return false
        }
    }

    class EpgViewHolder(itemView: View) : EpgGridView.ViewHolder(itemView) {

        private val imagePlay: ImageView = itemView.findViewById(R.id.imagePlay)
        val imageTagHot: View = itemView.findViewById(R.id.imageTagHot)
        val imagePoster: ImageView = itemView.findViewById(R.id.imagePoster)
        val textTip: TextView = itemView.findViewById(R.id.textTitle)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        /**
         * The margin is read once from the inflated layout params. Focus animations slide the top
         * margin between this value and 0, so with a margin of 20 px a focused cell rises by 20
         * px.
         */
        private val defaultMargin = (itemView.layoutParams as LinearLayout.LayoutParams).topMargin

        init {
            // Setting a listener marks the cell clickable before onBindViewHolder installs the
            // real one.
            if (!itemView.hasOnClickListeners()) {
                itemView.setOnClickListener {}
            }

            // The int focusable property exists only from API 26. Focusable-in-touch-mode lets the
            // cell take focus under touch input as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                itemView.focusable = View.FOCUSABLE
            }

            itemView.isFocusableInTouchMode = true
            itemView.setOnFocusChangeListener { v, hasFocus ->
                try {
                    // The play icon follows focus only while it is enabled; a disabled icon keeps
                    // its current visibility.
                    if (imagePlay.isEnabled) {
                        imagePlay.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
                    }

                    if (hasFocus) {
                        val itemLP = (itemView.layoutParams as FrameLayout.LayoutParams)
                        val imageLP = (imagePoster.layoutParams as FrameLayout.LayoutParams)

                        // Gaining focus runs the margin and size animators together for 300 ms.
                        // The poster grows from 1x to 1.1x of the shared default size, so a 200 x
                        // 300 poster ends at 220 x 330.
                        val animatorMargin = ValueAnimator.ofInt(defaultMargin, 0)
                        animatorMargin.duration = 300
                        animatorMargin.addUpdateListener {
                            itemLP.topMargin = it.animatedValue as Int
                            itemView.layoutParams = itemLP
                        }

                        val animatorSize = ValueAnimator.ofFloat(1f, 1.1f)
                        animatorSize.duration = 300
                        animatorSize.addUpdateListener {
                            val value = it.animatedValue as Float
                            imageLP.width = (EpgGridAdapter.defaultPosterWidth * value).toInt()
                            imageLP.height = (EpgGridAdapter.defaultPosterHeight * value).toInt()
                            imagePoster.layoutParams = imageLP
                        }

                        val animatorSet = AnimatorSet()
                        animatorSet.duration = 300
                        animatorSet.playTogether(animatorMargin, animatorSize)
                        animatorSet.start()
                    } else if (!hasFocus) {
                        val itemLP = (itemView.layoutParams as FrameLayout.LayoutParams)
                        val imageLP = (imagePoster.layoutParams as FrameLayout.LayoutParams)

                        val animatorMargin = ValueAnimator.ofInt(0, defaultMargin)
                        animatorMargin.duration = 300
                        animatorMargin.addUpdateListener {
                            itemLP.topMargin = it.animatedValue as Int
                            itemView.layoutParams = itemLP
                        }

                        val animatorSize = ValueAnimator.ofFloat(1.1f, 1f)
                        animatorSize.duration = 300
                        animatorSize.addUpdateListener {
                            val value = it.animatedValue as Float
                            imageLP.width = (EpgGridAdapter.defaultPosterWidth * value).toInt()
                            imageLP.height = (EpgGridAdapter.defaultPosterHeight * value).toInt()
                            imagePoster.layoutParams = imageLP
                        }

                        val animatorSet = AnimatorSet()
                        animatorSet.duration = 300
                        animatorSet.playTogether(animatorMargin, animatorSize)
                        animatorSet.start()
                    }
                    // This is forwarded right after the animations start, so the listener runs
                    // while the cell is still animating.
                    focusedListener?.onFocusChange(v, hasFocus)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }
}
