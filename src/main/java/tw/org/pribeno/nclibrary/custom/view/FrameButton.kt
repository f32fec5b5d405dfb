/*
 * Wraps a centered TextView in a FrameLayout and switches the text's color and its start and top
 * compound drawables between a default set and a pressed set. The pressed set is applied on touch
 * down and whenever the view gains focus. The default set comes back when focus is lost, or when a
 * touch ends while the view holds no focus. Both sets are read once from XML attributes in init.
 * The drawable setters store a new drawable and call refreshDrawable, which reapplies whichever
 * set matches the current focus.
 */
package tw.org.pribeno.nclibrary.custom.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import tw.org.pribeno.nclibrary.R

class FrameButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val textViewLayoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    ).apply { gravity = Gravity.CENTER }

    private val textView: TextView = TextView(context).apply { layoutParams = textViewLayoutParams }

    /**
     * Each pair below holds the default value and the pressed value. Only the color and drawables
     * stored here are ever applied, so setters must update these fields rather than the TextView
     * directly.
     */
    private var mTextColorDefault: Int = 0
    private var mTextColorPressed: Int = 0

    private var mDrawableStartDefault: Drawable? = null
    private var mDrawableStartPressed: Drawable? = null

    private var mDrawableTopDefault: Drawable? = null
    private var mDrawableTopPressed: Drawable? = null

    init {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.FrameButton, 0, 0)

            val text = typedArray.getString(R.styleable.FrameButton_text)
            mTextColorDefault = typedArray.getColor(R.styleable.FrameButton_textColorDefault, Color.BLACK)
            mTextColorPressed = typedArray.getColor(R.styleable.FrameButton_textColorPressed, Color.BLACK)
            val mDrawablePadding = typedArray.getDimension(R.styleable.FrameButton_drawablePadding, 0f)

            mDrawableStartDefault = typedArray.getDrawable(R.styleable.FrameButton_drawableStartDefault)
            mDrawableStartPressed = typedArray.getDrawable(R.styleable.FrameButton_drawableStartPressed)
            mDrawableTopDefault = typedArray.getDrawable(R.styleable.FrameButton_drawableTopDefault)
            mDrawableTopPressed = typedArray.getDrawable(R.styleable.FrameButton_drawableTopPressed)

            // getDimension returns pixels as a float, and toInt truncates, so 7.5px becomes 7. The
            // same padding is used on all four sides.
            val textPadding = typedArray.getDimension(R.styleable.FrameButton_textPadding, 0f).toInt()

            textView.apply {
                setText(text)
                gravity = Gravity.CENTER
                setPadding(textPadding, textPadding, textPadding, textPadding)
                compoundDrawablePadding = mDrawablePadding.toInt()
                setTextColor(mTextColorDefault)
                // The start drawable goes in the left slot and the top drawable in the top slot,
                // each at its intrinsic size. A null drawable simply leaves that slot empty.
                setCompoundDrawablesWithIntrinsicBounds(
                    mDrawableStartDefault,
                    mDrawableTopDefault,
                    null,
                    null
                )
            }

            typedArray.recycle()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.focusable = View.FOCUSABLE
        }
        // Setting isFocusableInTouchMode to true also makes the view focusable on every API level,
        // so a touch can move focus here. onFocusChanged then shows the pressed set.
        this.isFocusableInTouchMode = true

        addView(textView)
    }

    fun setText(text: CharSequence) {
        textView.setText(text)
    }

    fun setDrawableStartDefault(drawable: Drawable?) {
        mDrawableStartDefault = drawable
        refreshDrawable()
    }

    fun setDrawableStartPressed(drawable: Drawable?) {
        mDrawableStartPressed = drawable
        refreshDrawable()
    }

    fun setDrawableTopDefault(drawable: Drawable?) {
        mDrawableTopDefault = drawable
        refreshDrawable()
    }

    fun setDrawableTopPressed(drawable: Drawable?) {
        mDrawableTopPressed = drawable
        refreshDrawable()
    }

    /**
     * Uses gainFocus rather than hasFocus() to choose the set for the new focus state.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (gainFocus) {
            textView.setTextColor(mTextColorPressed)
            textView.setCompoundDrawablesWithIntrinsicBounds(
                mDrawableStartPressed,
                mDrawableTopPressed,
                null,
                null
            )
        } else {
            textView.setTextColor(mTextColorDefault)
            textView.setCompoundDrawablesWithIntrinsicBounds(
                mDrawableStartDefault,
                mDrawableTopDefault,
                null,
                null
            )
        }
    }

    /**
     * Same choice as onFocusChanged, but reads the current state through hasFocus(). This is true
     * when this view or a descendant holds focus, so it works whenever a drawable changes.
     */
    fun refreshDrawable() {
        if (hasFocus()) {
            textView.setTextColor(mTextColorPressed)
            textView.setCompoundDrawablesWithIntrinsicBounds(
                mDrawableStartPressed,
                mDrawableTopPressed,
                null,
                null
            )
        } else {
            textView.setTextColor(mTextColorDefault)
            textView.setCompoundDrawablesWithIntrinsicBounds(
                mDrawableStartDefault,
                mDrawableTopDefault,
                null,
                null
            )
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // super runs first so the framework handles the event, including any focus request on
        // release, before hasFocus() is checked in the release branch.
        val touchEvent = super.onTouchEvent(event)

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                textView.setTextColor(mTextColorPressed)
                textView.setCompoundDrawablesWithIntrinsicBounds(
                    mDrawableStartPressed,
                    mDrawableTopPressed,
                    null,
                    null
                )
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_OUTSIDE,
            MotionEvent.ACTION_HOVER_EXIT -> {
                // Keep the pressed look while the button still holds focus
                if (!hasFocus()) {
                    textView.setTextColor(mTextColorDefault)
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                        mDrawableStartDefault,
                        mDrawableTopDefault,
                        null,
                        null
                    )
                }
            }
        }

        // The value from super is returned unchanged. If it is false for ACTION_DOWN, the later
        // events of that gesture are not delivered here.
        return touchEvent
    }
}
