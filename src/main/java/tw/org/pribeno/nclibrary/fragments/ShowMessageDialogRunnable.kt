/*
 * Shows a message dialog on the fragment's activity when run and stores it in main.dialog,
 * optionally resizing its window once shown.
 */
package tw.org.pribeno.nclibrary.fragments

import android.graphics.Point
import tw.org.pribeno.nclibrary.Main
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.custom.dialog.MessageDialog

class ShowMessageDialogRunnable(private val main: Main,
                                private val fragment: MainBaseFragment,
                                private val message: CharSequence,
                                private val onDismiss: () -> Unit,
                                private val scaledFit: Boolean): Runnable {
	override fun run() {
		// The window is fetched only after show(), and the `!!` on activity throws if the fragment
		// is detached.
		main.dialog = MessageDialog(fragment.activity!!).setMessage(message).onDismissListener(onDismiss).show()
		if (scaledFit) {
			val window = main.dialog!!.window
			if (window != null) {
				val lp = window.attributes
				val displaySize = Point()
				window.windowManager.defaultDisplay.getSize(displaySize)
				// With scaledFit, a 1080-pixel-wide display gives a 540-pixel-wide dialog.
				lp.width = displaySize.x/2
				// Multiplying before dividing keeps integer precision: 400 px gives 360.
				lp.height = main.resources.getDimensionPixelOffset(R.dimen.intro_poster_height)*9/10 // 0.9 scaled original height
				window.attributes = lp
			}
		}
	}
}
