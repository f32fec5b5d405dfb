/*
 * Wraps any layout the caller supplies in BaseDialog's plain dialog, with no added views or
 * behaviour.
 */
package tw.org.pribeno.nclibrary.custom.dialog

import android.content.Context
import android.support.annotation.LayoutRes

class CustomDialog(context: Context,
                   @LayoutRes val layoutRes: Int) : BaseDialog(context, layoutRes) {

    override fun layoutResId(): Int = layoutRes
}
