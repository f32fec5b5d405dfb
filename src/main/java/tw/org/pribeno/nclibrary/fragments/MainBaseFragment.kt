package tw.org.pribeno.nclibrary.fragments

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import tw.org.pribeno.nclibrary.Main
import tw.org.pribeno.nclibrary.custom.dialog.BaseDialog
import tw.org.pribeno.nclibrary.custom.dialog.ConfirmDialog
import tw.org.pribeno.nclibrary.custom.dialog.CustomDialog
import tw.org.pribeno.nclibrary.custom.dialog.InputDialog

/**
 * Base of every page shown in Main's container. A page builds its view in initView, and Main hands
 * it the keys, the phone's commands and back presses. Dialogs are kept in Main.dialog, so only one
 * shows at a time and a page change closes it.
 */
abstract class MainBaseFragment : Fragment() {

    /**
     * The activity as Main; pages are only ever added to Main.
     */
    val mainActivity: Main
        get() = getActivity() as Main

    @get:JvmName("getMain")
    val activity: Main?
        get() = getActivity() as Main?

    /**
     * The page's own dialog, for pages that talk to the dialog they show.
     */
    var dialog: BaseDialog? = null

    private var lastFocus: View? = null

    abstract fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            initView(inflater, container, savedInstanceState)

    fun requireView(): View = view ?: throw IllegalStateException("$this has no view")

    fun <T : View> findViewById(@IdRes id: Int): T = requireView().findViewById(id)

    fun getStringRes(@StringRes resId: Int): String = mainActivity.getString(resId)

    /**
     * Runs action on the UI thread if the page still has its view then, as a reply that arrives
     * after the user left the page has nothing to show.
     */
    fun runOnUiThread(action: () -> Unit) {
        activity?.runOnUiThread { if (view != null) action() }
    }

    fun toast(message: String) {
        activity?.runOnUiThread(ToastRunnable(mainActivity, message))
    }

    fun showProgressDialog(message: CharSequence) {
        activity?.runOnUiThread(ShowProgressDialogRunnable(mainActivity, message))
    }

    fun dismissDialog() {
        activity?.runOnUiThread { activity?.dialog?.dismiss() }
    }

    fun showMessageDialog(message: CharSequence, scaledFit: Boolean = false, action: () -> Unit = NoOpDismiss, cancelable: Boolean = true) {
        activity?.runOnUiThread {
            // The message takes the place of the dialog that was up, such as a progress dialog.
            activity?.dialog?.dismiss()
            ShowMessageDialogRunnable(mainActivity, this, message, action, scaledFit).run()
            activity?.dialog?.setCancelable(cancelable)
        }
    }

    fun showConfirmDialog(message: CharSequence, @StringRes confirmTextId: Int?, action: () -> Unit) {
        activity?.runOnUiThread {
            mainActivity.dialog = ConfirmDialog(mainActivity).setMessage(message).onConfirm(confirmTextId, action).show()
        }
    }

    fun showConfirmDialog(message: CharSequence,
                          @StringRes positiveButtonResId: Int, positiveAction: () -> Unit,
                          @StringRes negativeButtonResId: Int, negativeAction: () -> Unit) {
        activity?.runOnUiThread {
            mainActivity.dialog = ConfirmDialog(mainActivity).setMessage(message)
                    .onConfirm(positiveButtonResId, positiveAction)
                    .onCancel(negativeButtonResId, negativeAction)
                    .show()
        }
    }

    fun showInputDialog(hint: CharSequence, action: (String) -> Unit) {
        activity?.runOnUiThread {
            mainActivity.dialog = InputDialog(mainActivity).setHint(hint).onConfirm(action).show()
        }
    }

    fun showCustomDialog(@LayoutRes layoutRes: Int, action: (Dialog) -> Unit) {
        activity?.runOnUiThread {
            mainActivity.dialog = CustomDialog(mainActivity, layoutRes).show().also(action)
        }
    }

    fun setDialog(dialog: Dialog) {
        activity?.dialog = dialog
    }

    /**
     * A page ignores its buttons and the phone's commands while one of Main's dialogs is up.
     */
    fun checkBusy(): Boolean = activity?.dialog?.isShowing == true

    fun setOnClickListener(listener: View.OnClickListener, vararg views: View?) {
        views.forEach { it?.setOnClickListener(listener) }
    }

    /**
     * A back-and-forth move of a tip arrow, along x, or along y when orientation is
     * LinearLayout.VERTICAL.
     */
    fun buildTranslationAnimator(view: View, from: Float, to: Float, orientation: Int = LinearLayout.HORIZONTAL): ObjectAnimator =
            ObjectAnimator.ofFloat(view, if (orientation == LinearLayout.VERTICAL) View.TRANSLATION_Y else View.TRANSLATION_X, from, to).apply {
                duration = 600
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }

    /**
     * Called by Main when another page covers this one.
     */
    open fun save() {
        lastFocus = view?.findFocus()
    }

    /**
     * Called by Main when this page shows again.
     */
    open fun restore() {
        lastFocus?.requestFocus()
    }

    /**
     * @return true when the page handled back itself
     */
    open fun onBackPressed(): Boolean = false

    open fun dispatchKeyEvent(event: KeyEvent?) {
    }

    open fun complexControl(controlEvents: String) {
    }
}
