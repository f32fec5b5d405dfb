/*
 * Defers a ToastManager.toastPretty call with main and message until run is invoked.
 */
package tw.org.pribeno.nclibrary.fragments

import tw.org.pribeno.nclibrary.Main
import tw.org.pribeno.nclibrary.tool.ToastManager

class ToastPrettyRunnable(private val main: Main, private val message: String): Runnable {
	override fun run() {
		ToastManager.toastPretty(main, message)
	}
}
