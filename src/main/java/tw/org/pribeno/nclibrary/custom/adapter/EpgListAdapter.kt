/*
 * Turns a list of Program records into poster tiles for an EpgListView, loads each poster with
 * Glide and opens an intro fragment chosen by the program's pid prefix when a tile is clicked.
 * Each view holder animates on focus: gaining focus lowers the item's top margin to zero and grows
 * the poster to 1.1 times its default size over 300 ms, and losing focus reverses both. The
 * default poster size is read from dimension resources when an adapter is built and kept in
 * companion fields that every holder reads. refreshList replaces the backing list and rebinds
 * every item.
 */
package tw.org.pribeno.nclibrary.custom.adapter

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.res.Resources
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
import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.ebook.EbookIntro
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.fragments.vod.VodIntro
import tw.org.pribeno.nclibrary.model.Program

class EpgListAdapter(private val activity: Main) : EpgListView.Adapter<EpgListAdapter.EpgViewHolder>() {

  class EpgViewHolder(itemView: View) : EpgListView.ViewHolder(itemView) {
    private val imagePlay = itemView.findViewById<ImageView>(R.id.imagePlay)
    val imageTagHot = itemView.findViewById<View>(R.id.imageTagHot)
    val imagePoster = itemView.findViewById<ImageView>(R.id.imagePoster)
    val textTip = itemView.findViewById<TextView>(R.id.textTitle)
    val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
    /**
     * The resting top margin, read once when the holder is built and restored when focus is lost;
     * the cast assumes the inflated item carries LinearLayout params.
     */
    val defaultMargin = (itemView.layoutParams as LinearLayout.LayoutParams).topMargin

    init {
      // A no-op listener makes the item clickable before it is bound; onBindViewHolder later
      // replaces it with the real one.
      if (!itemView.hasOnClickListeners()) {
        itemView.setOnClickListener {}
      }
      // The View.FOCUSABLE form of setFocusable needs API 26, so older devices rely on the
      // touch-mode call below.
      if (Build.VERSION.SDK_INT >= 26) {
        itemView.setFocusable(View.FOCUSABLE)
      }
      itemView.setFocusableInTouchMode(true)

      // Focus raises the item and enlarges the poster; losing focus reverses it
      itemView.setOnFocusChangeListener { view, hasFocus ->

        if (imagePlay.isEnabled) {
          imagePlay.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
        }

        if (hasFocus) {
          val itemLP = itemView.layoutParams as LinearLayout.LayoutParams
          val imageLP = imagePoster.layoutParams as FrameLayout.LayoutParams

          // The margin runs from its resting value to 0, so an item with a 20 px margin rises by
          // 20 px.
          val animatorMargin = ValueAnimator.ofInt(defaultMargin, 0)
          animatorMargin.duration = 300L
          animatorMargin.addUpdateListener { animation ->
            itemLP.topMargin = animation.animatedValue as Int
            itemView.layoutParams = itemLP
          }

          // With a 200 px default width, the poster ends at (200 * 1.1).toInt() = 220 px.
          val animatorSize = ValueAnimator.ofFloat(1f, 1.1f)
          animatorSize.duration = 300L
          animatorSize.addUpdateListener { animation ->
            val scale = animation.animatedValue as Float
            imageLP.width = (defaultPosterWidth * scale).toInt()
            imageLP.height = (defaultPosterHeight * scale).toInt()
            imagePoster.layoutParams = imageLP
          }

          val animatorSet = AnimatorSet()
          // The set's duration is applied to both child animators, which keeps them in step.
          animatorSet.duration = 300L
          animatorSet.playTogether(animatorMargin, animatorSize)
          animatorSet.start()

        } else if (!hasFocus) {
          val itemLP = itemView.layoutParams as LinearLayout.LayoutParams
          val imageLP = imagePoster.layoutParams as FrameLayout.LayoutParams

          val animatorMargin = ValueAnimator.ofInt(0, defaultMargin)
          animatorMargin.duration = 300L
          animatorMargin.addUpdateListener { animation ->
            itemLP.topMargin = animation.animatedValue as Int
            itemView.layoutParams = itemLP
          }

          val animatorSize = ValueAnimator.ofFloat(1.1f, 1f)
          animatorSize.duration = 300L
          animatorSize.addUpdateListener { animation ->
            val scale = animation.animatedValue as Float
            imageLP.width = (defaultPosterWidth * scale).toInt()
            imageLP.height = (defaultPosterHeight * scale).toInt()
            imagePoster.layoutParams = imageLP
          }

          val animatorSet = AnimatorSet()
          animatorSet.duration = 300L
          animatorSet.playTogether(animatorMargin, animatorSize)
          animatorSet.start()
        }

        // The focus change is passed on to focusedListener, if set, after the animations have
        // started.
        focusedListener?.onFocusChange(view, hasFocus)
      }
    }
  }

  /**
   * Hides the loading spinner on both success and failure; returning false lets Glide go on and
   * update the target itself.
   */
  class ResourceLoadFinishListener(private val progressBar: View? = null) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
      progressBar?.visibility = View.GONE
      return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
      progressBar?.visibility = View.GONE
      return false
    }
  }

  private val TAG = javaClass.simpleName

  private val resources: Resources = activity.resources
  private var programList: ArrayList<Program> = ArrayList()

  init {
    // These companion fields are overwritten each time an adapter is built, so the most recent
    // adapter's dimensions apply to every holder.
    defaultPosterWidth = resources.getDimensionPixelSize(R.dimen.defaultEpgPosterWidth)
    defaultPosterHeight = resources.getDimensionPixelSize(R.dimen.defaultEpgPosterHeight)
  }

  override fun getItemCount(): Int {
    return programList.size
  }

  /**
   * The items are copied into the adapter's own list, so later changes to the caller's list have
   * no effect until refreshList is called again.
   */
  fun refreshList(list: ArrayList<Program>) {
    programList.clear()
    programList.addAll(list)
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): EpgViewHolder {
    val view = inflater.inflate(R.layout.recycler_item_program, container, false)
    return EpgViewHolder(view)
  }

  override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {

    val program = programList[position]

    // SIZE_ORIGINAL loads the image at its source resolution, and waitForLayout delays the request
    // until the poster view has been laid out.
    Glide.with(activity)
    .load(program.posterUrl)
    .listener(ResourceLoadFinishListener(holder.progressBar))
    .apply(RequestOptions().override(Target.SIZE_ORIGINAL))
    .into(DrawableImageViewTarget(holder.imagePoster).waitForLayout())

    holder.textTip.text = program.title
    holder.itemView.setOnClickListener {

      // A pid starting with "1" opens VodIntro and one starting with "6" opens EbookIntro. For
      // "2", the matching program is looked up in DataManager.bookRecommendPrograms, and nothing
      // happens if that list is null or has no match. Any other prefix does nothing.
      if (program.pid.startsWith("1", true)) {
        activity.changeFragment(VodIntro.instance(program), true)
      }
      else if (program.pid.startsWith("6", true)) {
        activity.changeFragment(EbookIntro.instance(program), true)
      }
      else if (program.pid.startsWith("2", true)) {
        DataManager.bookRecommendPrograms?.firstOrNull { it.pid == program.pid }?.let {
          activity.changeFragment(BookIntro.instance(it), true)
        }
      }

    }

    // The poster is always shown and the title always hidden, and the hot tag appears only when
    // isHot is true.
    holder.imagePoster.visibility = View.VISIBLE
    holder.textTip.visibility = View.GONE
    holder.imageTagHot.visibility = if (!program.isHot) View.GONE else View.VISIBLE
  }

  companion object {
    /**
     * These stay zero until the first adapter is constructed.
     */
    private var defaultPosterWidth: Int = 0
    private var defaultPosterHeight: Int = 0
  }

}
