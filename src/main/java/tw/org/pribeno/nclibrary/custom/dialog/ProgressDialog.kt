/*
 * Shows a message beside a progress bar in a dialog the user cannot close with a back press, so
 * the caller must dismiss the stored dialog when the work ends. Both views are found in root once,
 * which lets callers update the text or the progress while the dialog shows.
 */
package tw.org.pribeno.nclibrary.custom.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import tw.org.pribeno.nclibrary.R

open class ProgressDialog(context: Context) : BaseDialog(context) {

    val textMessage: TextView = root.findViewById(R.id.textMessage)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    override fun layoutResId(): Int = R.layout.dialog_progress

    fun setMessage(message: CharSequence) : ProgressDialog {
        textMessage.text = message
        return this
    }

    override fun create(): Dialog {
        val dialog = super.create()
        // With false, a back press does not close the dialog, and only a dismiss() call does.
        dialog.setCancelable(false)
        return dialog
    }

    override fun show(): Dialog {
        dialog = create()
        dialog!!.show()
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog!!
    }
}
