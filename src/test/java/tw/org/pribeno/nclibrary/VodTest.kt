/*
 * Covers the video pages against the local API server's catalogue: the intro's details, likes,
 * favourites and comments, purchase and permission refusals, playback with slides and play
 * records, and the time texts. openIntro waits for the catalogue's video list, then for the
 * intro's like and bookmark buttons to enable. startPlayer presses start and returns only once the
 * player reports Playing. Playing a video records it with the server, and pausing closes that
 * record, so the next start of the same video offers to resume.
 */
package tw.org.pribeno.nclibrary

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.custom.view.FrameButton
import tw.org.pribeno.nclibrary.custom.view.VerticalFrameButton
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.home.Home
import tw.org.pribeno.nclibrary.fragments.vod.PlayControl
import tw.org.pribeno.nclibrary.fragments.vod.VodIntro
import tw.org.pribeno.nclibrary.fragments.vod.VodPlayer
import tw.org.pribeno.nclibrary.stub.Host

@RunWith(RobolectricTestRunner::class)
class VodTest {

    private val controller = startHome()
    private val main = controller.get()

    @After
    fun stop() = Host.stop(controller)

    /**
     * first throws NoSuchElementException if the catalogue has no program with that pid.
     */
    private fun openIntro(pid: String): VodIntro {
        main.waitFor { DataManager.vodPrograms != null }
        return main.openIntro(VodIntro.instance(DataManager.vodPrograms!!.first { it.pid == pid }))
    }

    private fun startPlayer(intro: VodIntro): VodPlayer {
        intro.find<FrameButton>(R.id.buttonStart).performClick()
        val player = main.waitPage<VodPlayer>()
        main.waitFor { player.videoManager.playerState() == PlayControl.PlayerState.Playing }
        return player
    }

    @Test
    fun videoIntroShowsDetailsAndTogglesLikeFavouriteAndComments() {
        val intro = openIntro("1001")
        assertEquals("Kotlin 入門", intro.find<TextView>(R.id.textTitle).text.toString())
        assertEquals("分類：程式設計｜片長： 12 分 34 秒｜類型：vod", intro.find<TextView>(R.id.textDetailIntro).text.toString())
        main.waitFor { intro.find<EpgListView>(R.id.extraRecommendList).count() == 1 }

        val like = intro.find<FrameButton>(R.id.buttonLike)
        like.performClick()
        // The like button's label flips to cancel-like after the first click and back after the
        // second, each once the page has updated.
        main.waitFor { like.label() == "取消喜歡" }
        like.performClick()
        main.waitFor { like.label() == "喜歡" }

        val bookmark = intro.find<FrameButton>(R.id.buttonBookmark)
        bookmark.performClick()
        main.waitFor { bookmark.label() == "取消最愛" }

        intro.find<FrameButton>(R.id.buttonComment).performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editText).setText("講得很清楚")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonConfirm).performClick()
        main.waitFor { intro.find<LinearLayout>(R.id.layoutMessageList).childCount == 1 }
        // complexControl with infocomment posts a comment the way a remote command does, taking
        // the text after the first colon as the comment.
        intro.complexControl("infocomment:第二則 15:30")
        main.waitFor { intro.find<TextView>(R.id.textMessageCount).text == "2則留言" }
        val page = intro.find<LinearLayout>(R.id.layoutMessageList)
        // Both rows are searched because the test does not fix where the new comment lands.
        assertTrue((0 until 2).any { page.getChildAt(it).findViewById<TextView>(R.id.textMessage).text == "第二則 15:30" })
        // Only the first 8 comments are on the page; "more" lists them all.
        repeat(7) { intro.comment("留言$it") }
        main.waitFor { intro.find<TextView>(R.id.textMessageCount).text == "9則留言" }
        // There are nine comments, but the page keeps eight rows.
        assertEquals(8, intro.find<LinearLayout>(R.id.layoutMessageList).childCount)
        intro.find<Button>(R.id.buttonShowMoreMessage).performClick()
        main.idle(5)
        assertEquals(9, ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.layoutMessageList).childCount)
        // A comment posted while it is open refills it with every message.
        intro.comment("留言7")
        main.waitFor { intro.find<TextView>(R.id.textMessageCount).text == "10則留言" }
        // The open dialog is refilled to all ten comments while the page stays at eight.
        assertEquals(10, ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.layoutMessageList).childCount)
        assertEquals(8, intro.find<LinearLayout>(R.id.layoutMessageList).childCount)
    }

    @Test
    fun recreatedBoxStartsAgainAtHome() {
        openIntro("1001")
        controller.recreate()
        // After recreate, the activity comes back at Home rather than at the intro that was open.
        Host.waitUntil(controller.get()) { controller.get().pageList.isNotEmpty() && controller.get().page() is Home }
    }

    @Test
    fun relatedListFallsBackToHotVideos() {
        val intro = openIntro("1002")
        main.waitFor { intro.find<EpgListView>(R.id.extraRecommendList).count() == 2 }
    }

    @Test
    fun purchaseIsAskedRefusedAndDeniedByPermission() {
        val priced = openIntro("1002")
        priced.find<FrameButton>(R.id.buttonStart).performClick()
        main.waitFor { main.dialog?.isShowing == true }
        // The prompt puts the item's price and its term on their own lines, here 30 and 30.
        assertEquals("此內容需要購買才能觀看\n價格：30\n期限：30", latestDialogText(R.id.message))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonConfirm).performClick()
        main.waitFor { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textMessage) != null }
        // Confirming attempts the purchase, and the error dialog begins with the server's refusal
        // text.
        assertTrue(latestDialogText(R.id.textMessage).startsWith("執行失敗: Purchase refused"))
        ShadowDialog.getLatestDialog().dismiss()

        Host.api.markPaid("1002")
        priced.start()
        // Once the video is paid, start() opens the player with no prompt, and this video has no
        // slides.
        assertFalse(main.waitPage<VodPlayer>().isPPtEnabled)
        main.onBackPressed()

        val denied = openIntro("1004")
        // The remote's infostart acts as the start button, and 1004 is refused by permission
        // rather than offered for sale.
        denied.complexControl("infostart")
        main.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.textMessage)?.text == "您沒有觀看此內容的權限" }
    }

    @Test
    fun playerPlaysWithSlidesAndRecordsPlays() {
        val player = startPlayer(openIntro("1001"))
        assertTrue(player.isPPtEnabled)
        // The three slides begin at 0, 10 and 20 seconds into the video.
        assertEquals(listOf("00:00:00", "00:00:10", "00:00:20"), player.pptTimer!!.map { it.programTime })
        assertEquals("暫停", player.find<VerticalFrameButton>(R.id.buttonPlay).label(1))
        // Starting playback sends exactly one play-record request.
        main.waitFor { Host.api.requests.count { it == "/rest/arc" } == 1 }

        // Slides follow the video in auto mode; in manual mode prev and next step them.
        main.waitFor { player.curPPtIndex == 1 }
        player.complexControl("autoppt")
        main.idle()
        // autoppt turns auto mode off, so from here on prev and next move the slides.
        assertFalse(player.auto)
        player.nextPPT()
        player.nextPPT()
        player.nextPPT()
        val slides = player.find<EpgListView>(R.id.pptList).adapter() as VodPlayer.PPtAdapter
        // From slide 1, three nexts stop at 2, the last of the three slides, and one prev then
        // goes back to 1.
        assertEquals(2, slides.currentPlayIndex)
        player.prevPPT()
        assertEquals(1, slides.currentPlayIndex)

        player.complexControl("fullscreen")
        main.idle()
        // A key shows the progress bar, which hides again by itself.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(View.VISIBLE, player.find<View>(R.id.videoProgressLayout).visibility)
        main.waitFor { player.find<View>(R.id.videoProgressLayout).visibility == View.GONE }
        // The page handles back itself here and returns true.
        assertTrue(main.page().onBackPressed())
        player.complexControl("changefocus")
        player.complexControl("play")
        main.waitFor { player.videoManager.playerState() == PlayControl.PlayerState.Paused }
        // Pausing sends a second /rest/arc request, the stop that closes the play record.
        main.waitFor { Host.api.requests.count { it == "/rest/arc" } == 2 }
        assertEquals("播放", player.find<VerticalFrameButton>(R.id.buttonPlay).label(1))

        // The next start offers to resume where the record stopped.
        main.onBackPressed()
        val intro = main.waitPage<VodIntro>()
        intro.find<FrameButton>(R.id.buttonStart).performClick()
        val again = main.waitPage<VodPlayer>()
        main.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.message)?.text == "是否從上次的位置繼續？" }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonConfirm).performClick()
        main.waitFor { again.videoManager.playerState() == PlayControl.PlayerState.Playing }
        // startOffset is at least 1000 ms, so playback resumed from the stored offset rather than
        // from zero.
        assertTrue(again.startOffset >= 1000)
    }

    @Test
    fun timeTextsAtTheirEdges() {
        val player = VodPlayer()
        // 999 ms rounds down to 00:00, 65 s gives minutes and seconds, and 3723 s adds hours.
        // 90,000,000 ms is 25 hours, shown as 1 day and 1 hour, 01:01:00:00.
        assertEquals("00:00", player.getTimeStringFromMillis(999))
        assertEquals("01:05", player.getTimeStringFromMillis(65000))
        assertEquals("01:02:03", player.getTimeStringFromMillis(3723000))
        assertEquals("01:01:00:00", player.getTimeStringFromMillis(90000000))

        val intro = openIntro("1003")
        // Zero gives an empty string, and units of zero are left out, so 3605 s is 1 hour 5
        // seconds. Text that starts with minutes begins with a space.
        assertEquals("", intro.setTimeStr(0))
        assertEquals(" 1 分 30 秒", intro.setTimeStr(90))
        assertEquals("1 小時 5 秒", intro.setTimeStr(3605))
        assertEquals("1 小時 2 分 5 秒", intro.setTimeStr(3725))
        assertEquals("2 小時", intro.setTimeStr(7200))
    }
}
