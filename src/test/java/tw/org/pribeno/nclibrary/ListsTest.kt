/*
 * Robolectric tests of the favourites, history and search pages, for a box whose lists start
 * empty. Data is put on the stub service through APIHelper before a page opens. The tests then
 * check what the grids and rows show, how removal and search update the server and the screen, and
 * that the search grid keeps no cells from earlier results.
 */
package tw.org.pribeno.nclibrary

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.apis.ArcRecordType
import tw.org.pribeno.nclibrary.custom.adapter.EpgGridAdapter
import tw.org.pribeno.nclibrary.custom.view.EpgGridView
import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.ebook.EbookIntro
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListFavorite
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListHistory
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListSearch
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.fragments.vod.VodIntro
import tw.org.pribeno.nclibrary.model.Epg
import tw.org.pribeno.nclibrary.stub.Host

@RunWith(RobolectricTestRunner::class)
class ListsTest {

    /**
     * Kotlin runs init blocks and property initializers in order, so the users are forgotten
     * before startHome below.
     */
    init {
        // A box the service has never seen, so its lists start empty.
        Host.api.forgetUsers()
    }

    private val controller = startHome()
    private val main = controller.get()

    @After
    fun stop() = Host.stop(controller)

    @Test
    fun favouritesListAndRemoveAllAfterConfirm() {
        // One video, one e-book and one book are bookmarked straight on the service, so the
        // favourites page loads three.
        APIHelper.instance().bookmarkAdd("1001")
        APIHelper.instance().bookmarkAdd("6001")
        APIHelper.instance().bookmarkAdd("2001")
        main.myFavorite()
        main.waitFor { DataManager.bookRecommendPrograms != null && main.page() is EpgListFavorite &&
                main.page().find<EpgGridView>(R.id.epgListView).count() == 3 }
        // A favourite book opens the book's intro.
        main.page().find<EpgGridView>(R.id.epgListView).item(2).performClick()
        assertEquals("小王子", main.waitPage<BookIntro>().find<TextView>(R.id.textTitle).text.toString())
        main.onBackPressed()
        val favourites = main.waitPage<EpgListFavorite>()
        val grid = favourites.find<EpgGridView>(R.id.epgListView)
        main.waitFor { grid.count() == 3 }
        // Refreshed again, the part-filled row still holds one span of cells.
        (grid.adapter() as EpgGridAdapter).refreshList(Epg(APIHelper.instance().bookmarkList(true)).programList)
        assertEquals(grid.adapter()!!.spanCount, ((grid.getChildAt(0) as LinearLayout).getChildAt(0) as LinearLayout).childCount)

        // "No" keeps them; "yes" empties the list on the server and on screen.
        favourites.find<Button>(R.id.buttonRemoveAll).performClick()
        // buttonClose is the "no" answer, so nothing is removed.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonClose).performClick()
        main.idle(5)
        assertEquals(3, grid.count())
        favourites.find<Button>(R.id.buttonRemoveAll).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonConfirm).performClick()
        main.waitFor { grid.count() == 0 }
        // After removal, no holder is left at index 0.
        assertNull(grid.getViewHolderWithIndex<EpgGridView.ViewHolder>(0))
        assertEquals("執行成功", ShadowToast.getTextOfLatestToast())
        // The service itself must report 1001 as no longer bookmarked.
        assertEquals("{\"Result\":\"0\"}", APIHelper.instance().bookmarkExist("1001").body.trim())
        // Setting a null adapter must clear it, as in the home rows.
        grid.setAdapter<EpgGridView.ViewHolder>(null)
        assertNull(grid.adapter())
    }

    @Test
    fun historyHidesEmptyRowsAndOpensIntros() {
        main.history()
        var history = main.waitPage<EpgListHistory>()
        // With no records, all three history rows are hidden.
        main.waitFor { history.find<LinearLayout>(R.id.vodListRoot).visibility == View.GONE }
        assertEquals(View.GONE, history.find<LinearLayout>(R.id.eBookListRoot).visibility)
        assertEquals(View.GONE, history.find<LinearLayout>(R.id.bookListRoot).visibility)
        main.backHome()

        // One record of each kind is made on the service, so each history row should show exactly
        // one entry.
        APIHelper.instance().arcRecord(ArcRecordType.Start, "1003", "0")
        APIHelper.instance().ebookRecordPage("6003", "page-1.html")
        APIHelper.instance().bookRecordPage("2002", "index.html")
        main.history()
        // history() builds a new page, so the wait goes by identity until it replaces the old one.
        main.waitFor { main.page() is EpgListHistory && main.page() !== history }
        history = main.page() as EpgListHistory
        mapOf(R.id.vodListView to VodIntro::class.java, R.id.eBookListView to EbookIntro::class.java, R.id.bookListView to BookIntro::class.java).forEach { (id, page) ->
            val row = history.find<EpgListView>(id)
            main.waitFor { row.count() == 1 }
            row.item(0).performClick()
            main.waitFor { page.isInstance(main.page()) }
            main.onBackPressed()
            // Back must return to this same history page before the next row is tried.
            main.waitFor { main.page() === history }
        }
    }

    @Test
    fun searchMatchesTheCataloguesInOrderAndIgnoresEmptyWords() {
        main.search()
        val search = main.waitPage<EpgListSearch>()
        val grid = search.find<EpgGridView>(R.id.epgListView)

        // With an empty box, the search shows no dialog.
        search.find<Button>(R.id.buttonSearch).performClick()
        main.idle()
        assertFalse(main.dialog?.isShowing == true)

        // Case does not matter; e-books come first, then videos, then books.
        search.find<EditText>(R.id.editSearch).setText("KOTLIN")
        search.find<Button>(R.id.buttonSearch).performClick()
        // Three matches across the catalogues are expected, in the order asserted below.
        main.waitFor { grid.count() == 3 }
        assertEquals("共 3 筆搜尋結果", search.find<TextView>(R.id.textSearchCount).text.toString())
        assertEquals(listOf("Kotlin 程式設計", "Kotlin 入門", "Kotlin in Action"),
                (0 until 3).map { grid.item(it).findViewById<TextView>(R.id.textTitle).text.toString() })
        grid.item(2).performClick()
        main.waitPage<BookIntro>()
        main.onBackPressed()
        main.waitFor { main.page() === search }

        // The phone's search:<word> fills the box and searches.
        main.complexControl("search:鳥")
        main.waitFor { grid.count() == 1 }
        assertEquals("鳥", search.find<EditText>(R.id.editSearch).text.toString())
        // The grid shows only the new result, not the earlier ones in its cells.
        assertEquals("臺灣鳥類圖鑑", grid.item(0).findViewById<TextView>(R.id.textTitle).text.toString())
        // The result shrank from three to one, so no holder may remain at index 1.
        assertNull(grid.getViewHolderWithIndex<EpgGridView.ViewHolder>(1))

        main.complexControl("search:沒有這本")
        // A word with no match shows the not-found message in a dialog that stays up.
        main.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.textMessage)?.text == "找不到符合的結果" }
        assertTrue(main.dialog!!.isShowing)
    }
}
