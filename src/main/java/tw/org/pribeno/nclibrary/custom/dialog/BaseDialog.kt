/*
 * Holds one inflated content view and wraps it in a new untitled Dialog each time show() runs, and
 * subclasses add buttons, cancel rules and window sizing by overriding create() and show(). The
 * root view is inflated once in a constructor, from layoutResId() or from a given layout id, so
 * setters in subclasses change the same views that every later dialog shows. show() keeps the
 * latest Dialog in dialog, and that dialog's show and dismiss events reach the lambdas held in
 * onShowListener and onDismiss.
 */
package tw.org.pribeno.nclibrary.custom.dialog

import android.app.Dialog
import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager

abstract class BaseDialog {

    @LayoutRes
    abstract fun layoutResId(): Int

    val root: View

    /**
     * Calls layoutResId() while the subclass is still being built, so an override must return a
     * constant and must not read subclass properties.
     */
    constructor(context: Context) {
        root = LayoutInflater.from(context).inflate(layoutResId(), null)
    }

    constructor(context: Context, @LayoutRes layoutRes: Int) {
        root = LayoutInflater.from(context).inflate(layoutRes, null)
    }

    var dialog: Dialog? = null

    var onShowListener: () -> Unit = {}
    var onDismiss: () -> Unit = {}

    fun onShowListener(action: () -> Unit): BaseDialog {
        this.onShowListener = action
        return this
    }

    fun onDismissListener(action: () -> Unit): BaseDialog {
        this.onDismiss = action
        return this
    }

    fun hideKeyBoard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Each call builds a new Dialog around the same root view, taken from an earlier dialog, and
     * routes its show and dismiss events to onShow() and onDismiss.
     */
    open fun create(): Dialog {
        val dialog = Dialog(root.context)
        (root.parent as? ViewGroup)?.removeView(root)
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.setOnDismissListener { onDismiss() }
        dialog.setOnShowListener { onShow() }
        return dialog
    }

    open fun show(): Dialog {
        dialog = create()
        dialog!!.show()
        // Clears the default dialog background so only the inflated layout is drawn.
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog!!
    }

    open fun onShow() {
        onShowListener.invoke()
    }
}
