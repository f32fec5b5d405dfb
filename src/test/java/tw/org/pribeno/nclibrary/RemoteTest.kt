/*
 * Exercises the box's phone remote link end to end under Robolectric. Each test starts Main at
 * Home through the startHome field. Every Phone opens a real TCP socket to the port of Main's
 * serverService, and a daemon thread copies each line the box sends into a synchronized list.
 * Tests write raw command text, then poll with waitFor or waitLine until the expected page line,
 * page class or dialog state appears, so the order of steps comes from waiting rather than from
 * timing. stop() closes every registered phone socket before stopping the controller.
 */
package tw.org.pribeno.nclibrary

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import tw.org.pribeno.nclibrary.custom.dialog.TutorialRemoteDialog
import tw.org.pribeno.nclibrary.custom.view.EpgGridView
import tw.org.pribeno.nclibrary.custom.view.FrameButton
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.epglist.EpgList
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListFavorite
import tw.org.pribeno.nclibrary.fragments.home.Home
import tw.org.pribeno.nclibrary.fragments.vod.VodIntro
import tw.org.pribeno.nclibrary.stub.Host

@RunWith(RobolectricTestRunner::class)
class RemoteTest {

    private val controller = startHome()
    private val main = controller.get()
    /**
     * Each Phone adds itself here in init, so stop() can close its socket whichever test made it.
     */
    private val clients = mutableListOf<Phone>()

    /**
     * The phone's side of the link: what it sends and every line it gets back.
     */
    private inner class Phone {
        val socket = Socket("127.0.0.1", main.serverService!!.port!!)
        // This list is synchronized because the reader thread appends to it while the test thread
        // searches and clears it.
        val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        init {
            clients.add(this)
            // A daemon thread cannot hold the JVM open. When stop() closes the socket, the blocked
            // read throws, and runCatching swallows that exception so the thread ends quietly.
            Thread { runCatching { socket.getInputStream().bufferedReader().forEachLine { lines.add(it) } } }.apply { isDaemon = true }.start()
        }

        // No terminator is added, and the box frames messages on '>', so one write may hold
        // several messages or only part of one.
        fun send(text: String) = socket.getOutputStream().run { write(text.toByteArray()); flush() }

        // A matching line that arrived before the call also counts, which is why tests clear lines
        // before waiting for the same text again.
        fun waitLine(line: String) = main.waitFor { lines.contains(line) }
    }

    @After
    fun stop() {
        clients.forEach { it.socket.close() }
        Host.stop(controller)
    }

    @Test
    fun phoneGetsPagesSendsCommandsAndKeysAndGetsPreparedData() {
        val phone = Phone()
        phone.waitLine("<page 首頁:0>")
        phone.send("<showfavorite>")
        phone.waitLine("<page 清單:1>")
        assertTrue(main.page() is EpgListFavorite)
        main.waitLoaded()
        // The reply to <page> is the same line that <showfavorite> already produced, so without
        // clearing, the wait would pass at once.
        phone.lines.clear()
        phone.send("<page>")
        phone.waitLine("<page 清單:1>")

        // A key command becomes a key event: back returns home, and the change is announced.
        phone.send("<back>")
        phone.waitLine("<page 首頁:0>")
        main.waitFor { main.page() is Home }

        // Arrow and enter keys move the focus as a TV box's D-pad does and open what they reach;
        // the intro's state goes out as data and is replayed to a phone that connects later.
        phone.send("<showclassvod>")
        // The grid must have items and no Main dialog may be showing, or the keys sent next would
        // act on an empty grid or on the dialog.
        main.waitFor { main.page() is EpgList && main.dialog?.isShowing != true &&
                main.page().view?.findViewById<EpgGridView>(R.id.epgListView)?.count() ?: 0 > 0 }
        phone.send("<down><enter>")
        phone.waitLine("<page 影片簡介:20>")
        main.waitFor { phone.lines.any { it.startsWith("<data {\"like\":") } }
        val later = Phone()
        later.waitLine("<page 影片簡介:20>")
        main.waitFor { later.lines.any { it.startsWith("<data {\"favorite\":") } }
    }

    @Test
    fun linkFramingAndCommandParsing() {
        val phone = Phone()
        phone.waitLine("<page 首頁:0>")
        // '>' ends a message, case does not matter, and a message of two bytes or fewer is dropped.
        phone.send("<>x<SHOWHISTORY><pa")
        main.waitFor { main.page().javaClass.simpleName == "EpgListHistory" }
        main.waitLoaded()
        phone.lines.clear()
        // "ge>" completes the held "<pa" into "<page>", so the reply proves the partial message
        // was kept across writes.
        phone.send("ge>")
        phone.waitLine("<page 清單:1>")
        main.waitFor { main.dialog?.isShowing == false }
        main.idle(5)
        // Nothing reaches the app while it is not in the foreground.
        controller.pause()
        phone.send("<backhome>")
        // Ten idle rounds give the command time to act had it been delivered, before the page is
        // checked as unchanged.
        main.idle(10)
        assertEquals("EpgListHistory", main.page().javaClass.simpleName)
        controller.resume()
        phone.send("<backhome>")
        main.waitFor { main.page() is Home }
    }

    @Test
    fun pairingDialogShowsAddressQrCodeAndPrivacyAndKeepsTheCheck() {
        val phone = Phone()
        (main.page() as Home).find<Button>(R.id.buttonTabShowQRCode).performClick()
        main.idle(3)
        val dialog = ShadowDialog.getLatestDialog()
        val address = "${main.serverService!!.host}:${main.serverService!!.port}"
        assertEquals(address, dialog.findViewById<TextView>(R.id.textHost).text.toString())
        assertEquals(View.INVISIBLE, main.findViewById<FrameLayout>(R.id.mainContainer).visibility)
        main.waitFor { dialog.findViewById<View>(R.id.qrCodeRemote).visibility == View.VISIBLE }
        val bitmap = DataManager.qrCodeBitmap!!
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
                mapOf(DecodeHintType.PURE_BARCODE to true)).text
        assertEquals("ottv:" + address.replace(":", ","), text)

        dialog.findViewById<RadioButton>(R.id.radioPrivacy).isChecked = true
        assertEquals(View.VISIBLE, dialog.findViewById<WebView>(R.id.webPrivacy).visibility)
        dialog.findViewById<CheckBox>(R.id.buttonChecked).isChecked = true
        dialog.findViewById<Button>(R.id.buttonClose).performClick()
        main.idle()
        assertTrue(main.getSharedPreferences(main.packageName, Context.MODE_PRIVATE).getBoolean(TutorialRemoteDialog.Preference_NotAutoPrompt, false))

        // The phone's scan closes the dialog and Home shows again.
        phone.send("<showremotecontrol>")
        // The command opens a new dialog, so the old instance is excluded. The ticked box in the
        // new dialog shows that the stored choice was read back.
        main.waitFor { ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<CheckBox>(R.id.buttonChecked).isChecked)
        phone.send("<scanfinish>")
        main.waitFor { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(View.VISIBLE, main.findViewById<FrameLayout>(R.id.mainContainer).visibility)
    }

    @Test
    fun backPopsAndRestoresHomeAsksToExitAndBackHomeReturnsFromAnyDepth() {
        main.myFavorite()
        main.waitPage<EpgListFavorite>()
        main.waitLoaded()
        main.waitFor { DataManager.vodPrograms != null }
        main.changeFragment(VodIntro.instance(DataManager.vodPrograms!![0]), true)
        val intro = main.waitPage<VodIntro>()
        main.changeFragment(VodIntro.instance(DataManager.vodPrograms!![1]), true)
        main.waitFor { main.page() !== intro && main.page().view != null }

        // Back restores the page below, with its focus.
        main.onBackPressed()
        main.waitFor { main.page() === intro }
        assertTrue(intro.find<FrameButton>(R.id.buttonStart).isFocused)
        main.backHome()
        main.waitFor { main.page() is Home }
        assertEquals(1, main.pageList.size)

        main.onBackPressed()
        // On Home, back asks to exit instead of popping a page. Close keeps the activity running
        // and confirm finishes it.
        assertEquals("確定要離開嗎？", latestDialogText(R.id.message))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonClose).performClick()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonConfirm).performClick()
        assertTrue(main.isFinishing)
    }
}
