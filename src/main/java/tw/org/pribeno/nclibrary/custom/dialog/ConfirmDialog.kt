/*
 * Shows a message with confirm and cancel buttons and reports which way the user closed it. Text
 * ids and handlers set by onConfirm and onCancel are read only in create(), so they must be set
 * before show(). The confirm button sets hasConfirm before dismissing. The dismiss listener runs
 * the cancel handler only while that flag is unset, so the close button and a back press both
 * count as cancel.
 */
package tw.org.pribeno.nclibrary.custom.dialog

import android.app.Dialog
import android.content.Context
import android.support.annotation.StringRes
import android.widget.Button
import android.widget.TextView
import tw.org.pribeno.nclibrary.R

open class ConfirmDialog(context: Context) : BaseDialog(context, R.layout.dialog_confirm) {

    override fun layoutResId(): Int = R.layout.dialog_confirm

    private val message: TextView = root.findViewById(R.id.message)

    @StringRes
    private var confirmTextId: Int? = 0
    private var onConfirmListener: () -> Unit = {}
    @StringRes
    private var cancelTextId: Int? = 0
    private var onCancelListener: () -> Unit = {}

    private var hasConfirm: Boolean = false

    fun setMessage(hint: CharSequence?) : ConfirmDialog {
        message.text = hint
        return this
    }

    fun onConfirm(@StringRes textId: Int? = 0, action: () -> Unit) : ConfirmDialog {
        this.confirmTextId = textId
        this.onConfirmListener = action
        return this
    }

    fun onCancel(@StringRes textId: Int? = 0, action: () -> Unit) : ConfirmDialog {
        this.cancelTextId = textId
        this.onCancelListener = action
        return this
    }

    override fun create(): Dialog {
        val dialog = super.create()
        dialog.setCancelable(true)
        val confirmButton = dialog.findViewById<Button>(R.id.buttonConfirm)
        // A null or 0 text id leaves the button text from the layout unchanged.
        confirmTextId?.let {
            if (confirmTextId != 0) confirmButton.setText(it)
        }
        confirmButton.setOnClickListener {
            // Set before dismiss() so that the dismiss listener skips the cancel handler.
            hasConfirm = true
            this.onConfirmListener()
            dialog.dismiss()
        }
        val cancelButton = dialog.findViewById<Button>(R.id.buttonClose)
        cancelTextId?.let {
            if (cancelTextId != 0) cancelButton.setText(it)
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        // Replaces the listener that BaseDialog.create set, so onDismiss is not called for this
        // dialog.
        dialog.setOnDismissListener {
            if (!hasConfirm) this.onCancelListener()
        }
        return dialog
    }
}
