/*
 * When run, shows a progress dialog with the message and stores it in main.dialog, replacing the
 * field's previous value.
 */
package tw.org.pribeno.nclibrary.fragments

import tw.org.pribeno.nclibrary.Main
import tw.org.pribeno.nclibrary.custom.dialog.ProgressDialog

class ShowProgressDialogRunnable(private val main: Main, private val message: CharSequence): Runnable {
	override fun run() {
		main.dialog = ProgressDialog(main).setMessage(message).show()
	}
}
