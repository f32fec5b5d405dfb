/*
 * Shows a horizontal row of three icon-and-count pairs for likes, favorites and views. Each count
 * starts as "0" and is replaced by its setter. Optional XML attributes give all three counts one
 * shared text color and one shared size. Icons are square at a fixed dimension resource, and each
 * count is followed by a right margin.
 */
package tw.org.pribeno.nclibrary.custom.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tw.org.pribeno.nclibrary.R

class InteractionInfo @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {


    /**
     * A pixel size from a dimension resource, used for both the width and the height of every
     * icon.
     */
    private val iconSize = context.resources.getDimensionPixelSize(R.dimen.defaultInteractionIconSize)

    /**
     * This single LayoutParams object is shared by all three icons, so a change made through any
     * of them affects all three. textLayoutParams is shared the same way by the counts.
     */
    private val imageLayoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        iconSize, iconSize
    )

    private val textLayoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    )
        .apply {
            // The right margin separates each count from the next icon. The last count gets it
            // too.
            setMargins(0, 0, context.resources.getDimensionPixelSize(R.dimen.defaultMargin), 0)
        }

    private val likeIcon = ImageView(context).apply {
        layoutParams = imageLayoutParams
        setImageResource(R.drawable.ic_like_border_black)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    private val like = TextView(context).apply {
        layoutParams = textLayoutParams
        text = "0"
    }

    private val favoriteIcon = ImageView(context).apply {
        layoutParams = imageLayoutParams
        setImageResource(R.drawable.ic_collection_border_black)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    private val favorite = TextView(context).apply {
        layoutParams = textLayoutParams
        text = "0"
    }

    private val viewIcon = ImageView(context).apply {
        layoutParams = imageLayoutParams
        setImageResource(R.drawable.ic_interaction_view)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    private val view = TextView(context).apply {
        layoutParams = textLayoutParams
        text = "0"
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        attrs?.let {
            // Without attrs, or without a size in them, the counts keep the TextView's default color
            // and size.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.InteractionInfo, 0, 0)
            // When attrs are present but the color attribute is missing, black is applied to all
            // three counts.
            val mTextColorDefault = typedArray.getColor(R.styleable.InteractionInfo_txTextColorDefault, Color.BLACK)
            like.setTextColor(mTextColorDefault)
            favorite.setTextColor(mTextColorDefault)
            view.setTextColor(mTextColorDefault)
            // The fallback like.textSize is already in pixels, and getDimension also returns
            // pixels. COMPLEX_UNIT_PX therefore applies the value unscaled: a dimension resolving
            // to 28f is set as 28px.
            val mTextSize = typedArray.getDimension(R.styleable.InteractionInfo_txTextSize, like.textSize)
            like.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize)
            favorite.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize)
            typedArray.recycle()
        }

        // The order of addView calls fixes the left-to-right order: like icon, like count,
        // favorite icon, favorite count, view icon, view count.
        addView(likeIcon)
        addView(like)
        addView(favoriteIcon)
        addView(favorite)
        addView(viewIcon)
        addView(view)
    }

    /**
     * The count is shown as plain toString output with no grouping, so 1234 shows "1234" and -1
     * shows "-1".
     */
    fun setLikeCount(count: Int) {
        like.text = count.toString()
    }

    fun setFavoriteCount(count: Int) {
        favorite.text = count.toString()
    }

    fun setViewCount(count: Int) {
        view.text = count.toString()
    }
}
