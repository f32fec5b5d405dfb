/*
 * Collects one line of text through a hint, confirm and close buttons, and a handler that receives
 * the typed string. The EditText is looked up once from root, which create() makes the dialog's
 * content, so lookups through the dialog and through the editText field reach the same view.
 * show() widens the window to the display width after showing it.
 */
package tw.org.pribeno.nclibrary.custom.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.widget.Button
import android.widget.EditText
import tw.org.pribeno.nclibrary.R

open class InputDialog(context: Context) : BaseDialog(context, R.layout.dialog_input) {

    override fun layoutResId(): Int = R.layout.dialog_input

    private val editText: EditText = root.findViewById(R.id.editText)
    private var onConfirmListener: (String) -> Unit = {}

    fun setHint(hint: CharSequence?) : InputDialog {
        editText.hint = hint
        return this
    }

    fun onConfirm(action: (String) -> Unit) : InputDialog {
        this.onConfirmListener = action
        return this
    }

    override fun create(): Dialog {
        val dialog = super.create()
        dialog.setCancelable(true)
        dialog.findViewById<EditText>(R.id.editText).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                hideKeyBoard(dialog.context, view)
            }
        }
        dialog.findViewById<Button>(R.id.buttonConfirm).setOnClickListener {
            // Empty input keeps the dialog open and skips the handler: "" does nothing, while " "
            // (one space) has length 1 and passes.
            if (editText.text.length > 0) {
                this.onConfirmListener(editText.text.toString())
                dialog.dismiss()
            }
        }
        dialog.findViewById<Button>(R.id.buttonClose).setOnClickListener {
            dialog.dismiss()
        }
        return dialog
    }

    override fun show(): Dialog {
        dialog = create()
        dialog!!.show()
        val window = dialog!!.window
        if (window != null) {
            val lp = dialog!!.window!!.attributes
            val p = Point()
            // getSize fills p with the display size in pixels, so a display 1080 pixels wide gives
            // lp.width 1080.
            window.windowManager.defaultDisplay.getSize(p)
            lp.width = p.x
            // The attributes must be assigned back for the new width to reach the window.
            window.attributes = lp
        }
        return dialog!!
    }
}
