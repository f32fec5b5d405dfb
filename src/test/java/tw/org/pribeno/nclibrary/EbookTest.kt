/*
 * Robolectric tests of the e-book pages and the book trial reading against the stub host. The
 * tests drive intros through phone commands, drive the reader through its JavaScript bridge, its
 * JavaScript calls and the resume prompt, and open BookReader from a recommended book. Each test
 * starts at home and stops the host afterwards.
 */
package tw.org.pribeno.nclibrary

import android.view.KeyEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.custom.view.FrameButton
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.ebook.EBookReader
import tw.org.pribeno.nclibrary.fragments.ebook.EbookIntro
import tw.org.pribeno.nclibrary.fragments.ebook.NcLibJsInterface
import tw.org.pribeno.nclibrary.fragments.epglist.BookRecommendList
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookReader
import tw.org.pribeno.nclibrary.stub.Host

@RunWith(RobolectricTestRunner::class)
class EbookTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own activity.
     */
    private val controller = startHome()
    private val main = controller.get()

    @After
    fun stop() = Host.stop(controller)

    /**
     * Waits for the e-book catalogue, then opens the intro of the program with that pid. first
     * throws if the catalogue has no such pid.
     */
    private fun openIntro(pid: String): EbookIntro {
        main.waitFor { DataManager.eBookPrograms != null }
        return main.openIntro(EbookIntro.instance(DataManager.eBookPrograms!!.first { it.pid == pid }))
    }

    /**
     * EBookReader's root view is the WebView itself.
     */
    private fun EBookReader.web(): WebView = requireView() as WebView

    /**
     * Calls the interface registered as "nclibtv" the way the page's script would, with a JSON
     * event string.
     */
    private fun EBookReader.post(event: String) = (shadowOf(web()).getJavascriptInterface("nclibtv") as NcLibJsInterface).postEvent(event)

    @Test
    fun eBookIntroLikesFavouritesCommentsAndSuggests() {
        val intro = openIntro("6001")
        assertEquals("臺灣鳥類圖鑑", intro.find<TextView>(R.id.textTitle).text.toString())
        main.waitFor { intro.find<EpgListView>(R.id.extraRecommendList).count() == 1 }
        // Each phone command here shows its effect on screen: the button label turns to its undo
        // form, and the comment count reaches one.
        intro.complexControl("infolike")
        main.waitFor { intro.find<FrameButton>(R.id.buttonLike).label() == "取消喜歡" }
        intro.complexControl("infobookmark")
        main.waitFor { intro.find<FrameButton>(R.id.buttonBookmark).label() == "取消最愛" }
        intro.complexControl("infocomment:圖很漂亮")
        main.waitFor { intro.find<TextView>(R.id.textMessageCount).text == "1則留言" }
        // No suggestion for this one: the hot e-books stand in.
        main.onBackPressed()
        val other = openIntro("6002")
        main.waitFor { other.find<EpgListView>(R.id.extraRecommendList).count() == 1 }
    }

    @Test
    fun readerRecordsPagesAnswersBridgeAndCommandsAndResumes() {
        openIntro("6001").find<FrameButton>(R.id.buttonStart).performClick()
        val reader = main.waitPage<EBookReader>()
        // Gives the load time to run before lastLoadedUrl is read.
        main.idle(5)
        assertEquals(DataManager.eBookPrograms!!.first { it.pid == "6001" }.iphoneUrl, shadowOf(reader.web()).lastLoadedUrl)

        // A page event with a value is expected to make the reader send the reading position to
        // the e-book update endpoint.
        reader.post("{\"id\":90001,\"value\":\"chapter-2.html\"}")
        main.waitFor { Host.api.requests.contains("/rest/ebook/update") }

        // The command and the menu key both reach the page as javascript: calls on the WebView.
        reader.complexControl("gotop")
        main.idle()
        assertEquals("javascript:gotop()", shadowOf(reader.web()).lastEvaluatedJavascript)
        reader.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        assertEquals("javascript:openMenu()", shadowOf(reader.web()).lastEvaluatedJavascript)

        // The page's search event opens the dialog; the phone's search fills it.
        reader.post("{\"id\":40003}")
        main.idle(3)
        reader.complexControl("opensearch:山雀:true")
        main.idle(3)
        assertEquals("山雀", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editText).text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        // Event 10001 goes back to the intro. Starting again then asks whether to resume, and
        // confirming opens a new reader.
        reader.post("{\"id\":10001}")
        val intro = main.waitPage<EbookIntro>()
        intro.start()
        main.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.message)?.text == "是否從上次的位置繼續？" }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonConfirm).performClick()
        main.waitFor { main.page() is EBookReader && main.page() !== reader }
        // The new reader gets, as recordUrl, the page value sent by the 90001 event above.
        assertEquals("chapter-2.html", main.page().arguments!!.getString("recordUrl"))
    }

    /**
     * The book intro is opened through the recommendation list, once its catalogue is loaded.
     */
    @Test
    fun bookIntroAndTrialReadingRecordTheRead() {
        main.bookRecommend()
        main.waitPage<BookRecommendList>()
        main.waitLoaded()
        main.changeFragment(BookIntro.instance(DataManager.bookRecommendPrograms!!.first { it.pid == "2001" }), true)
        val intro = main.waitPage<BookIntro>()
        // Waits until the like button is enabled, which is when the intro can take commands.
        main.waitFor { intro.find<FrameButton>(R.id.buttonLike).isEnabled }
        assertEquals("小王子", intro.find<TextView>(R.id.textTitle).text.toString())
        main.idle()
        // Widths above zero show that the title and the start button were laid out.
        assertTrue(intro.find<TextView>(R.id.textTitle).width > 0 && intro.find<Button>(R.id.buttonStart).width > 0)
        intro.complexControl("infolike")
        main.waitFor { intro.find<FrameButton>(R.id.buttonLike).label() == "取消喜歡" }
        intro.complexControl("infocomment:好書")
        main.waitFor { intro.find<TextView>(R.id.textMessageCount).text == "1則留言" }

        intro.find<Button>(R.id.buttonStart).performClick()
        val reader = main.waitPage<BookReader>()
        // Opening the reader alone must send the book update record, and the loaded URL ends with
        // the book's index page.
        main.waitFor { Host.api.requests.contains("/rest/book/update") }
        assertTrue(shadowOf(reader.requireView() as WebView).lastLoadedUrl.endsWith("/book/2001/index.html"))
    }
}
