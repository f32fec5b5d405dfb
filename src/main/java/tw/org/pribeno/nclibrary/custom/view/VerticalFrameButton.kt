/*
 * Stacks an image above a line of text, both centered in a vertical LinearLayout. The drawable,
 * text, text color and an optional square image size come from XML attributes read once in init.
 * Setters later replace the image or the text. Disabling the view also dims it to 70% opacity.
 */
package tw.org.pribeno.nclibrary.custom.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import tw.org.pribeno.nclibrary.R

class VerticalFrameButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val imageView: ImageView = ImageView(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // These margins are raw pixels, not dp. Together with the text's top margin they leave
            // a 10px gap between image and text.
            bottomMargin = 5
        }
    }

    private val textView: TextView = TextView(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = 5
        }

        setPadding(0, 0, 0, 0)
    }

    private var mTextColor: Int = 0
    private var mImageDrawable: Drawable? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER

        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.VerticalFrameButton, 0, 0)

            val text = typedArray.getString(R.styleable.VerticalFrameButton_vMessage)
            // Without this attribute the text is white. Without attrs at all, the TextView keeps
            // its own default color.
            mTextColor = typedArray.getColor(R.styleable.VerticalFrameButton_vTextColor, Color.WHITE)
            mImageDrawable = typedArray.getDrawable(R.styleable.VerticalFrameButton_vImageDrawable)
            val mImageDrawableSize = typedArray.getDimension(R.styleable.VerticalFrameButton_vImageSize, 0f)

            textView.apply {
                setText(text)
                gravity = Gravity.CENTER
                setTextColor(mTextColor)
            }


            // The default of 0 keeps WRAP_CONTENT. A positive size sets a square, truncated to
            // whole pixels, so 48.6px gives 48x48. The params are changed before addView, so no
            // extra layout request is needed.
            if (mImageDrawableSize > 0) {
                imageView.layoutParams.width = mImageDrawableSize.toInt()
                imageView.layoutParams.height = mImageDrawableSize.toInt()
            }

            imageView.setImageDrawable(mImageDrawable)

            typedArray.recycle()
        }

        this.isFocusableInTouchMode = true

        addView(imageView)
        addView(textView)
    }

    /**
     * Replaces only the image; any size set from attributes on the layout params stays in effect.
     */
    fun setDrawableRes(@DrawableRes drawableId: Int) {
        imageView.setImageResource(drawableId)
    }

    fun setText(text: CharSequence) {
        textView.setText(text)
    }

    override fun setEnabled(enabled: Boolean) {
        // Alpha is set before super.setEnabled, so the view dims to 0.7 when disabled and returns
        // to full opacity when enabled.
        alpha = if (enabled) 1f else 0.7f

        super.setEnabled(enabled)
    }
}
