/*
 * Robolectric tests of the home page and the pages its menu, tabs, rows and phone commands open,
 * run against the stub host. The tests check the menu, the banner and its autoplay, the news line,
 * the row counts and the blinking clock. They also check how rows rebuild their cells, how dialogs
 * show again, and how menu commands trim the page stack. Each test starts at home and stops the
 * host after.
 */
package tw.org.pribeno.nclibrary

import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import android.widget.TextView
import me.relex.circleindicator.CircleIndicator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

import tw.org.pribeno.nclibrary.custom.adapter.RcBookListAdapter
import tw.org.pribeno.nclibrary.custom.dialog.MessageDialog
import tw.org.pribeno.nclibrary.custom.view.EpgGridView
import tw.org.pribeno.nclibrary.custom.view.EpgListView
import tw.org.pribeno.nclibrary.fragments.epglist.BookRecommendList
import tw.org.pribeno.nclibrary.fragments.epglist.EpgList
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListFavorite
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListHistory
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListSearch
import tw.org.pribeno.nclibrary.fragments.ebook.EbookIntro
import tw.org.pribeno.nclibrary.fragments.home.Home
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.fragments.vod.VodIntro
import tw.org.pribeno.nclibrary.model.MenuItem
import tw.org.pribeno.nclibrary.stub.Host

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val controller = startHome()
    private val main = controller.get()
    /**
     * The first page after start is expected to be Home.
     */
    private val home = main.page() as Home

    @After
    fun stop() = Host.stop(controller)

    @Test
    fun homeShowsMenuBannerNewsRowsAndClock() {
        val menu = home.find<LinearLayout>(R.id.menuLayout).buttons()
        assertEquals(listOf("課程影片", "一般影片", "電子書", "推薦書籍"), menu.map { it.text.toString() })
        // loadMenuItemData types each entry: three sub-menus, and the book entry by its URL.
        assertEquals(listOf(MenuItem.Type.MenuItem, MenuItem.Type.MenuItem, MenuItem.Type.MenuItem, MenuItem.Type.BookRecommend),
                menu.map { (it.tag as MenuItem).type })

        val banner = home.find<ViewPager>(R.id.banner)
        // Three banner programs give three indicator dots. currentItem reaching 1 with no input
        // shows that autoplay turned the page.
        main.waitFor { banner.adapter?.count == 3 }
        assertEquals(3, home.find<CircleIndicator>(R.id.bannerIndicatorDot).childCount)
        main.waitFor { banner.currentItem == 1 }

        main.waitFor { home.find<TextView>(R.id.textNews).text.isNotEmpty() }
        // The trailing spaces are part of the expected news text.
        assertEquals("本館十二月起延長開放時間。          ", home.find<TextView>(R.id.textNews).text.toString())

        // Each home row is mapped to the number of entries the stub serves for it.
        mapOf(R.id.hotVodList to 2, R.id.latestVodList to 2, R.id.hotEBookList to 1, R.id.latestEbookList to 2, R.id.hotBookList to 2).forEach { (id, n) ->
            main.waitFor { home.find<EpgListView>(id).count() == n }
        }

        // The clock is in the activity's own layout, not in Home's view.
        val clock = main.findViewById<TextView>(R.id.time)
        // Waiting for the full-width colon form and then the ideographic space form shows that the
        // separator blinks.
        main.waitFor { clock.text.matches(Regex("\\d\\d：\\d\\d")) }
        main.waitFor { clock.text.matches(Regex("\\d\\d　\\d\\d")) }
    }

    @Test
    fun rowsRebuildTheirCellsAndDialogsShowAgain() {
        val vods = home.find<EpgListView>(R.id.hotVodList)
        val books = home.find<EpgListView>(R.id.hotBookList)
        main.waitFor { vods.count() == 2 && books.count() == 2 }
        // The row's first child is the layout that holds the cells, kept so it can be checked
        // after the adapter changes.
        val cells = vods.getChildAt(0) as LinearLayout
        // Another adapter gets holders of its own, a shorter list leaves no stale cell, null clears.
        vods.setAdapter(books.adapter())
        // The books adapter has two entries, so the same layout now holds two cells of its own.
        assertEquals(2, cells.childCount)
        (vods.adapter() as RcBookListAdapter).refresh(arrayListOf())
        assertEquals(0, cells.childCount)
        vods.setAdapter<EpgListView.ViewHolder>(null)
        assertEquals(null, vods.adapter())

        // A dialog shown, dismissed and shown again must be showing the second time.
        MessageDialog(main).run { show().dismiss(); assertTrue(show().isShowing) }
    }

    @Test
    fun tabButtonsOpenTheirPages() {
        // Each tab opens its page, and back returns to Home before the next tab is tried.
        home.find<TextView>(R.id.buttonTabShowMyFavorite).performClick()
        main.waitPage<EpgListFavorite>()
        main.waitLoaded()
        main.onBackPressed()
        home.find<TextView>(R.id.buttonTabShowHistory).performClick()
        main.waitPage<EpgListHistory>()
        main.waitLoaded()
        main.onBackPressed()
        home.find<TextView>(R.id.buttonTabSearch).performClick()
        main.waitPage<EpgListSearch>()
        main.onBackPressed()
        main.waitFor { main.page() is Home }
    }

    @Test
    fun subMenuOpensCategoryWithTabsThatLoadTheirGrid() {
        // The first menu entry is a sub-menu, so it opens a category page whose tabs are its three
        // sub-menus.
        home.find<LinearLayout>(R.id.menuLayout).buttons()[0].performClick()
        val list = main.waitPage<EpgList>()
        assertEquals("課程影片", list.find<TextView>(R.id.textTitle).text.toString())
        val tabs = list.find<LinearLayout>(R.id.menuLayout)
        main.waitFor { tabs.childCount == 3 }
        // The loaded sub-menus are kept on the menu item, so opening it again asks for none.
        assertEquals(3, (home.find<LinearLayout>(R.id.menuLayout).buttons()[0].tag as MenuItem).subMenuItems?.size)
        val grid = list.find<EpgGridView>(R.id.epgListView)
        main.waitFor { grid.count() == 2 }

        // A tab that is itself a sub-menu is not published; an empty one has no data.
        tabs.buttons()[1].requestFocus()
        // idle lets the tab's load finish before the toast is read.
        main.idle(5)
        assertEquals(main.getString(R.string.message_data_not_publish), ShadowToast.getTextOfLatestToast())
        tabs.buttons()[2].requestFocus()
        main.idle(5)
        assertEquals(main.getString(R.string.message_data_result_none), ShadowToast.getTextOfLatestToast())

        tabs.buttons()[0].requestFocus()
        main.waitFor { grid.count() == 2 }
        // The second grid item is expected to be program 1002.
        grid.item(1).performClick()
        assertEquals("1002", main.waitPage<VodIntro>().program.pid)
    }

    @Test
    fun menuCommandsGoHomeAndOpenTheirEntry() {
        // The eBook command must first go home and then open its entry, so the earlier EpgList is
        // gone from pageList.
        main.normalVideo()
        main.waitFor { (main.page() as? EpgList)?.view?.findViewById<TextView>(R.id.textTitle)?.text == "一般影片" }
        main.waitLoaded()
        main.eBook()
        main.waitFor { (main.page() as? EpgList)?.view?.findViewById<TextView>(R.id.textTitle)?.text == "電子書" }
        val eBooks = main.page() as EpgList
        // The first entry's page was popped on the way home.
        assertEquals(listOf(Home::class.java, EpgList::class.java), main.pageList.map { it.javaClass })
        main.waitFor { eBooks.find<EpgGridView>(R.id.epgListView).count() == 2 }
        eBooks.find<EpgGridView>(R.id.epgListView).item(0).performClick()
        assertEquals("6001", main.waitPage<EbookIntro>().program.pid)
    }

    @Test
    fun bookRecommendationListOpensBookIntro() {
        // The recommendation list's grid has three books, and the third is expected to open the
        // intro of that title.
        main.bookRecommend()
        val books = main.waitPage<BookRecommendList>()
        assertEquals("推薦書籍", books.find<TextView>(R.id.textTitle).text.toString())
        val grid = books.find<EpgGridView>(R.id.epgListView)
        main.waitFor { grid.count() == 3 }
        grid.item(2).performClick()
        assertEquals("山海經圖說", main.waitPage<BookIntro>().book.title)
    }

    @Test
    fun rowItemsOpenIntroByPidPrefix() {
        // Each row's first item is expected to open the intro class that fits its kind of program.
        val rows = mapOf(R.id.hotVodList to VodIntro::class.java, R.id.hotEBookList to EbookIntro::class.java, R.id.hotBookList to BookIntro::class.java)
        rows.forEach { (id, page) ->
            val row = home.find<EpgListView>(id)
            main.waitFor { row.count() > 0 }
            row.item(0).performClick()
            main.waitFor { page.isInstance(main.page()) }
            main.onBackPressed()
        }
    }
}
