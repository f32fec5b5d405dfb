/*
 * Builds a search dialog with a chained API. The setters store the text, hint and handlers, each
 * returning the same dialog. show() then calls create() to wire the buttons to those handlers and
 * sizes the window full width near the top. Each handler receives the field's current text when
 * its button is clicked.
 */
package tw.org.pribeno.nclibrary.fragments.ebook

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.custom.dialog.BaseDialog

open class SearchDialog(context: Context) : BaseDialog(context, R.layout.dialog_ebook_search) {

    override fun layoutResId(): Int {
        return R.layout.dialog_ebook_search
    }

    /**
     * This field is looked up from root during construction, so setText and setHint work before
     * create() runs.
     */
    private val editText: EditText = root.findViewById(R.id.editText)

    /**
     * Default no-op handlers let any button be clicked before its handler is set.
     */
    private var onConfirmListener: (String) -> Unit = {}
    private var onPrevListener: (String) -> Unit = {}
    private var onNextListener: (String) -> Unit = {}

    fun setText(text: String): SearchDialog {
        editText.setText(text)
        return this
    }

    fun setHint(hint: CharSequence?): SearchDialog {
        editText.hint = hint
        return this
    }

    fun onConfirm(action: (text: String) -> Unit): SearchDialog {
        this.onConfirmListener = action
        return this
    }

    fun onPrev(action: (text: String) -> Unit): SearchDialog {
        this.onPrevListener = action
        return this
    }

    fun onNext(action: (text: String) -> Unit): SearchDialog {
        this.onNextListener = action
        return this
    }

    /**
     * The click lambdas read the handler properties only when clicked, so handlers set after
     * create() still take effect.
     */
    override fun create(): Dialog {
        val dialog = super.create()
        val buttonConfirm = dialog.findViewById<Button>(R.id.buttonConfirm)
        val buttonPrev = dialog.findViewById<Button>(R.id.buttonPrev)
        val buttonNext = dialog.findViewById<Button>(R.id.buttonNext)
        val buttonClose = dialog.findViewById<Button>(R.id.buttonClose)
        dialog.setCancelable(true)

        editText.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                // Hides the keyboard once the field loses focus, for example when focus moves to a
                // button.
                hideKeyBoard(dialog.context, v)
            }
        }

        buttonConfirm.setOnClickListener {
            onConfirmListener.invoke(editText.text.toString())
            // After the first confirm, the confirm button disappears and the prev and next buttons
            // appear in its place.
            buttonConfirm.visibility = View.GONE
            buttonPrev.visibility = View.VISIBLE
            buttonNext.visibility = View.VISIBLE
        }
        buttonPrev.setOnClickListener {
            onPrevListener.invoke(editText.text.toString())
        }
        buttonNext.setOnClickListener {
            onNextListener.invoke(editText.text.toString())
        }
        buttonClose.setOnClickListener { dialog.dismiss() }
        return dialog
    }

    override fun show(): Dialog {
        dialog = create()
        dialog!!.show()
        // Stretch the dialog to the screen width and pin it near the top
        dialog!!.window?.let {
            val lp = dialog!!.window!!.attributes
            val p = Point()
            val display = it.windowManager.defaultDisplay
            display.getSize(p)
            // The width comes from the reported display size, for example 1920 on a 1920x1080
            // screen. With gravity TOP, y=50 offsets the window down from the top edge.
            lp.width = p.x
            lp.y = 50
            lp.gravity = Gravity.TOP
            dialog!!.window!!.attributes = lp
        }
        return dialog!!
    }
}
