package tw.org.pribeno.nclibrary.fragments.home.adapter

import android.graphics.drawable.Drawable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.util.Timer
import java.util.TimerTask

import tw.org.pribeno.nclibrary.model.Program

/**
 * The home banner: one poster a page, arrows that tell whether there are pages before and after
 * the current one, and a timer that turns the pages by itself, back to the first after the last.
 */
class HomeBannerAdapter(private val banner: ViewPager, private val bannerList: List<Program>) :
        PagerAdapter(), ViewPager.OnPageChangeListener {

    private var tipBannerStart: View? = null
    private var tipBannerEnd: View? = null
    private var autoPlayTimer: Timer? = null

    fun setTipBannerStart(tip: View) {
        tipBannerStart = tip
    }

    fun setTipBannerEnd(tip: View) {
        tipBannerEnd = tip
    }

    override fun getCount(): Int = bannerList.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(container.context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(container.context)
                .load(bannerList[position].posterUrl)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) = false

                    override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        defaultBannerHeight = resource.intrinsicHeight
                        return false
                    }
                })
                .into(image)
        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        tipBannerStart?.visibility = if (position > 0) View.VISIBLE else View.INVISIBLE
        tipBannerEnd?.visibility = if (position < count - 1) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Turns to the next page every period milliseconds, starting after delay.
     */
    fun autoPlay(period: Long, delay: Long) {
        autoPlayTimer?.cancel()
        autoPlayTimer = Timer(true).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    banner.post {
                        if (count > 0) banner.currentItem = (banner.currentItem + 1) % count
                    }
                }
            }, delay, period)
        }
    }

    companion object {
        /**
         * The height of the last banner image shown, or 0 before any; Home sizes the banner by it.
         */
        var defaultBannerHeight = 0
    }
}
