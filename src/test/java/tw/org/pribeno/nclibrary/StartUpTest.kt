/*
 * Checks the box's start-up against the local API server. A first run registers and then logs in,
 * a later run logs straight in, and a server that is down ends in the connect-failed dialog, whose
 * dismissal finishes the activity. Each step records the request count first, so only that step's
 * calls are compared.
 */
package tw.org.pribeno.nclibrary

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import tw.org.pribeno.nclibrary.fragments.home.Home
import tw.org.pribeno.nclibrary.stub.Host

@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    /**
     * Keeps only the registration and login paths, those under /rest/isaa and /drm, sent from
     * index from onward.
     */
    private fun loginCalls(from: Int) = Host.api.requests.drop(from).filter { it.startsWith("/rest/isaa") || it.startsWith("/drm") }

    @Test
    fun newBoxRegistersThenLogsInAndLaterStartsLogStraightIn() {
        // With users forgotten, the first login fails. The box then inserts the user and the
        // device and logs in again, and the DRM login ends the sequence.
        Host.api.forgetUsers()
        var from = Host.api.requests.size
        val first = Host.start()
        Host.waitUntil(first.get()) { first.get().pageList.isNotEmpty() && Host.api.requests.contains("/drm/login") }
        assertTrue(first.get().pageList[0] is Home)
        assertEquals(listOf("/rest/isaa/login", "/rest/isaa/userdata/insert", "/rest/isaa/userdevice/insert", "/rest/isaa/login", "/drm/login"), loginCalls(from))

        // tryCount caps the login loop: the third call still asks the server but answers false.
        from = Host.api.requests.size
        assertFalse(first.get().tryLogin(first.get().macWithMd5, "guest", first.get().mac, ""))
        assertEquals(listOf("/rest/isaa/login"), loginCalls(from))
        Host.stop(first)

        from = Host.api.requests.size
        val second = Host.start()
        Host.waitUntil(second.get()) { second.get().pageList.isNotEmpty() }
        assertEquals("/rest/isaa/login", loginCalls(from).first())
        // The users from the first run are still known, so the second box logs in without
        // registering.
        assertFalse(loginCalls(from).contains("/rest/isaa/userdata/insert"))
        Host.stop(second)
    }

    @Test
    fun serverDownShowsConnectFailedAndDismissFinishes() {
        Host.start().let { Host.stop(it) }
        Host.api.stop()
        try {
            val controller = Host.start()
            val main = controller.get()
            Host.waitUntil(main) { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog()
            val text = dialog.findViewById<TextView>(R.id.textMessage).text.toString()
            assertTrue(text, text.startsWith(main.getString(R.string.message_connect_failed)))
            assertTrue(main.pageList.isEmpty())
            dialog.dismiss()
            Host.idle(main)
            assertTrue(main.isFinishing)
            Host.stop(controller)
        } finally {
            // The server is restarted in finally so that a failed assertion does not leave it down
            // for the tests that follow.
            Host.api.start()
        }
    }
}
