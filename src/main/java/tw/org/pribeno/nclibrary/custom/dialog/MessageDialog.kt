/*
 * Shows a single cancelable text message in a dialog with a transparent window background.
 * setMessage and updateMessage both write the same TextView inside root, so text changed while the
 * dialog is showing appears at once, and setMessage also returns the dialog for chaining.
 */
package tw.org.pribeno.nclibrary.custom.dialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import tw.org.pribeno.nclibrary.R

class MessageDialog(context: Context) : BaseDialog(context) {

    /**
     * Initialised after the superclass constructor has inflated root from layoutResId().
     */
    val textMessage: TextView = root.findViewById(R.id.textMessage)

    override fun layoutResId(): Int = R.layout.dialog_message

    fun setMessage(message: CharSequence) : MessageDialog {
        textMessage.text = message
        return this
    }

    fun updateMessage(message: CharSequence) {
        textMessage.text = message
    }

    override fun create(): Dialog {
        val dialog = super.create()
        dialog.setCancelable(true)
        return dialog
    }

    override fun show(): Dialog {
        dialog = create()
        dialog!!.show()
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog!!
    }
}
