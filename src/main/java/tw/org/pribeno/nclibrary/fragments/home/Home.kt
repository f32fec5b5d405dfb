/*
 * Builds a home screen that wires tab buttons and scroll hints, then loads the menu, an
 * advertisement banner, a news ticker and five recommended or latest content rows. The menu comes
 * from the DataManager cache when present, otherwise from a background thread that also preloads
 * DataManager's program sets. Each other section starts its own thread, calls APIHelper and posts
 * the parsed result to the UI thread, so sections fill in any order. Every posted result is
 * dropped if activity or its target view is gone by then. A failed request only logs or toasts and
 * leaves that section as laid out.
 */
package tw.org.pribeno.nclibrary.fragments.home

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import kotlinx.android.synthetic.main.fragment_home.*

import kotlin.concurrent.thread

import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.apis.EpgType
import tw.org.pribeno.nclibrary.apis.MessageType
import tw.org.pribeno.nclibrary.apis.VisibleType
import tw.org.pribeno.nclibrary.custom.adapter.EpgListAdapter
import tw.org.pribeno.nclibrary.custom.adapter.RcBookListAdapter
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.fragments.epglist.BookRecommendList
import tw.org.pribeno.nclibrary.fragments.epglist.EpgList
import tw.org.pribeno.nclibrary.fragments.home.adapter.HomeBannerAdapter
import tw.org.pribeno.nclibrary.model.BookRecommend
import tw.org.pribeno.nclibrary.model.Epg
import tw.org.pribeno.nclibrary.model.MenuItem
import tw.org.pribeno.nclibrary.model.MenuItems
import tw.org.pribeno.nclibrary.model.News
import tw.org.pribeno.nclibrary.tool.DebugLog

class Home : MainBaseFragment() {

    companion object {
        /**
         * Factory that returns a fresh Home typed as MainBaseFragment, with no arguments set.
         */
        fun instance(): MainBaseFragment {
            return Home()
        }
    }

    /**
     * Null until DataManager holds a cached menu or loadMenu's thread stores a non-empty list,
     * which it writes from that background thread.
     */
    private var menuItems: List<MenuItem>? = null
    val TAG: String = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copies the process-wide cache so loadMenu can build buttons at once without a network
        // call.
        menuItems = DataManager.menuItems
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the returned view is handed back to the fragment machinery
        // rather than added here.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Listeners, hints and the banner height are set up before any loader starts; each loader
     * after loadMenu runs on its own thread, so their results can arrive in any order.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        startViewAnimation()
        loadMenu()
        loadBanner()
        loadNews()
        loadRecommendVod()
        loadRecommendEBook()
        loadRecommendBook()
        loadLatestVod()
        loadLatestEBook()
    }

    private fun initView() {
        // Every tab delegates to activity and does nothing once activity is null; the QR code and
        // setting tabs open the same dialog.
        buttonTabShowMyFavorite.setOnClickListener {
            activity?.myFavorite()
        }
        buttonTabShowHistory.setOnClickListener {
            activity?.history()
        }
        buttonTabSearch.setOnClickListener {
            activity?.search()
        }
        buttonTabShowQRCode.setOnClickListener {
            activity?.showTutorialRemoteDialog()
        }
        buttonTabSetting.setOnClickListener {
            activity?.showTutorialRemoteDialog()
        }

        // Hides the bottom hint once the view is within 20 px of the end; with content 2000 px
        // tall and a 800 px viewport, it hides once scrollY reaches 1180 (1180 + 800 >= 2000 -
        // 20).
        mainScroller.viewTreeObserver.addOnScrollChangedListener {
            val seek = 20
            if (mainScroller != null) {
                val yPosition = mainScroller.scrollY + mainScroller.height
                val bottomY = mainScroller.getChildAt(0).height
                val isScrollBottom = (yPosition >= (bottomY - seek))
                tipScrollBottom.visibility = if (isScrollBottom) View.INVISIBLE else View.VISIBLE
            }
        }

        // Multiplying before dividing keeps precision: a default height of 300 with a 2 px gap
        // gives 300 * 6 / 5 + 8 = 368; a default of 0 leaves the layout's own height.
        val gap = resources.getDimensionPixelSize(R.dimen.lineStroke)
        if (HomeBannerAdapter.defaultBannerHeight != 0) {
            banner.layoutParams.height = HomeBannerAdapter.defaultBannerHeight * 6 / 5 + gap * 4
        }

        // The start hint hides while scrollX is under 20; the end hint hides within 20 px of the
        // right end, so with a 1500 px row in a 1000 px scroller it hides from scrollX 480.
        menuScroller.viewTreeObserver.addOnScrollChangedListener {
            val seek = 20
            if (menuScroller != null) {
                val xPosition = menuScroller.scrollX + menuScroller.width
                val rightX = menuScroller.getChildAt(0).width
                val isScrollEnd = (xPosition >= (rightX - seek))
                tipMenuStart.visibility = if (menuScroller.scrollX < seek) View.INVISIBLE else View.VISIBLE
                tipMenuEnd.visibility = if (isScrollEnd) View.INVISIBLE else View.VISIBLE
            }
        }

        // A TextView set up for marquee only scrolls its text while selected.
        textNews.isSelected = true
    }

    private fun startViewAnimation() {
        // The bottom hint moves vertically between 0 and one _10sdp dimension.
        val moveRange = resources.getDimension(R.dimen._10sdp)
        buildTranslationAnimator(tipScrollBottom, 0f, moveRange, LinearLayout.VERTICAL).start()
    }

    /**
     * The cached path builds buttons directly on the calling thread; the uncached path does all
     * network work on a new thread and posts the layout from there.
     */
    private fun loadMenu() {
        if (menuItems != null) {
            loadMenuInLayout(menuItems!!)
        } else {
            thread {
                // The progress dialog is dismissed at the end of the thread whether or not the
                // menu loaded.
                showProgressDialog(getStringRes(R.string.progress_message_load_epg_data))
                // Each program set is fetched only when absent, one after another, before the menu
                // request starts.
                if (DataManager.vodPrograms == null) {
                    DataManager.loadVodData()
                }
                if (DataManager.eBookPrograms == null) {
                    DataManager.loadEBookData()
                }
                if (DataManager.bookRecommendPrograms == null) {
                    DataManager.loadBookRecommendData()
                }
                val menuItemList = ArrayList<MenuItem>()
                // loadMenuItems fills menuItemList and posts the button layout itself, so the
                // caching below only decides what later views reuse.
                loadMenuItems(menuItemList, EpgType.HomeMenu.type, true)
                // Only a loaded list is cached. After a failure, menuItems stays null, so the next
                // Home view or instance asks again.
                if (menuItemList.isNotEmpty()) {
                    DataManager.menuItems = menuItemList
                    menuItems = menuItemList
                }
                dismissDialog()
            }
        }
    }

    /**
     * Runs on the caller's thread and makes one request for the menu plus one per item that is not
     * a book recommendation, so its cost grows with the menu length. Items whose url contains
     * "bookrecommend" in any case are typed BookRecommend without a request. On failure it toasts
     * and adds nothing, leaving menuItemList empty for the caller's check.
     */
    private fun loadMenuItems(menuItemList: ArrayList<MenuItem>, menuName: String, withLocale: Boolean = false) {
        val response = APIHelper.instance().metadataList(menuName, withLocale)
        if (response.success) {
            val menuItems = MenuItems(response)
            for (item in menuItems.items) {
                if (item.url.contains("bookrecommend", true)) {
                    item.type = MenuItem.Type.BookRecommend
                } else {
                    loadMenuItemData(item)
                }
            }
            menuItemList.addAll(menuItems.items)
            // The same list object is passed to the UI thread after all items are typed, so
            // buttons see final types.
            runOnUiThread {
                loadMenuInLayout(menuItemList)
            }
        } else {
            toast("Load $menuName failed..")
        }
    }

    /**
     * Decides an item's type from its url's response: a response with an items array means a
     * submenu (Type.MenuItem); otherwise it is read as an Epg, where for example a first pid of
     * "1203" gives Vod, "6001" gives EBook and anything else or an empty list gives Unknown. On a
     * failed request it toasts and leaves the type unchanged.
     */
    private fun loadMenuItemData(menuItem: MenuItem) {
        val response = APIHelper.instance().metadataList(menuItem.url)
        if (response.success) {
            val menuItems = MenuItems(response)
            if (menuItems.itemsJSONArray != null) {
                menuItem.type = MenuItem.Type.MenuItem
            } else {
                val epg = Epg(response)
                if (epg.programList.isNotEmpty()) {
                    // the first program's id prefix decides the content type
                    val program = epg.programList[0]
                    if (program.pid.startsWith("1", true)) {
                        menuItem.type = MenuItem.Type.Vod
                    } else if (program.pid.startsWith("6", true)) {
                        menuItem.type = MenuItem.Type.EBook
                    } else {
                        menuItem.type = MenuItem.Type.Unknown
                    }
                } else {
                    menuItem.type = MenuItem.Type.Unknown
                }
            }
        } else {
            toast("Load ${menuItem.name} failed..")
        }
    }

    /**
     * One click listener serves all buttons by reading the MenuItem from the tag; only submenus
     * and book recommendations navigate, while Vod, EBook and Unknown items show a toast.
     */
    private fun loadMenuInLayout(menuItems: List<MenuItem>) {
        val menuClickListener = View.OnClickListener {
            val menuItem = it.tag as MenuItem
            when (menuItem.type) {
                MenuItem.Type.MenuItem -> {
                    activity?.changeFragment(EpgList.instance(menuItem.name!!, menuItem.url, true, menuItem), true)
                }
                MenuItem.Type.BookRecommend -> {
                    activity?.changeFragment(BookRecommendList.instance(menuItem.name!!), true)
                }
                else -> {
                    toast("No more data")
                }
            }
        }
        // Layout is posted from a background thread, so the fragment may already be detached or
        // have lost its view.
        activity ?: return
        menuLayout ?: return

        // A single LayoutParams instance is shared by every button: fixed default width, wrapped
        // height and a default left margin.
        val btnParams = LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.defaultButtonWidth),
                LinearLayout.LayoutParams.WRAP_CONTENT)
        btnParams.leftMargin = resources.getDimensionPixelSize(R.dimen.defaultMargin)
        // The url checks run in order, so a url containing both "vodcourse" and "ebook" only sets
        // the course shortcut; when several items match the same check, the later item's lambda
        // replaces the earlier one on activity.
        for (menuItem in menuItems) {
            if (menuItem.url.contains("vodcourse", true)) {
                activity?.menuClassVodPerform = {
                    activity?.changeFragment(EpgList.instance(menuItem.name!!, menuItem.url, true, menuItem), true)
                }
            } else if (menuItem.url.contains("vodgeneral", true)) {
                activity?.menuNormalVodPerform = {
                    activity?.changeFragment(EpgList.instance(menuItem.name!!, menuItem.url, true, menuItem), true)
                }
            } else if (menuItem.url.contains("ebook", true)) {
                activity?.menuEBookPerform = {
                    activity?.changeFragment(EpgList.instance(menuItem.name!!, menuItem.url, true, menuItem), true)
                }
            } else if (menuItem.type == MenuItem.Type.BookRecommend) {
                activity?.menuRecommendBookPerform = {
                    activity?.changeFragment(BookRecommendList.instance(menuItem.name!!), true)
                }
            }
            val btn = View.inflate(context, R.layout.view_tab_button, null) as Button
            // The int overload of setFocusable exists only from Android O, hence the version
            // check; touch-mode focus is enabled on all versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                btn.setFocusable(View.FOCUSABLE)
            }
            btn.isFocusableInTouchMode = true
            // A generated id is needed because the focus chain below refers to buttons by id.
            btn.id = View.generateViewId()
            btn.text = menuItem.name
            btn.tag = menuItem
            btn.setTextColor(Color.WHITE)
            btn.setOnClickListener(menuClickListener)
            // Keeps the menu row in view whenever D-pad focus lands on a menu button.
            btn.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    mainScroller?.smoothScrollTo(0, 0) // scroll to top
                }
            }
            btn.layoutParams = btnParams
            menuLayout.addView(btn)
        }

        // Chains left and right focus in a ring over every child of menuLayout, not just the
        // buttons added in this call; with three buttons A, B, C, left from A goes to C and right
        // from C goes to A.
        val menuCount = menuLayout.childCount
        if (menuLayout != null && menuCount > 0) {
            for (idx in 0 until menuCount) {
                if (idx == 0) {
                    menuLayout.getChildAt(idx).nextFocusLeftId = menuLayout.getChildAt(menuCount-1).id
                } else {
                    menuLayout.getChildAt(idx).nextFocusLeftId = menuLayout.getChildAt(idx-1).id
                }
                if (idx < (menuCount-1)) {
                    menuLayout.getChildAt(idx).nextFocusRightId = menuLayout.getChildAt(idx+1).id
                } else {
                    menuLayout.getChildAt(idx).nextFocusRightId = menuLayout.getChildAt(0).id
                }
            }
            // Focus is requested in a post so it runs after the new buttons are laid out.
            menuLayout.getChildAt(0).apply {
                post { requestFocus() }
            }
        }
    }

    /**
     * On failure only a warning is logged, so bannerProgress stays visible and no adapter is set.
     */
    private fun loadBanner() {
        thread {
            val response = APIHelper.instance().metadataList(EpgType.Advertisement.type)
            if (response.success) {
                val bannerList = Epg(response).programList
                runOnUiThread {
                    if (activity == null) return@runOnUiThread
                    banner ?: return@runOnUiThread
                    val bannerAdapter = HomeBannerAdapter(banner, bannerList)
                    bannerAdapter.setTipBannerStart(tipBannerStart)
                    bannerAdapter.setTipBannerEnd(tipBannerEnd)
                    banner.addOnPageChangeListener(bannerAdapter)
                    banner.adapter = bannerAdapter
                    // The end hint starts visible only when there is a page to swipe to.
                    if (bannerList.size > 1) {
                        tipBannerEnd.visibility = View.VISIBLE
                    }
                    bannerIndicatorDot.setViewPager(banner)
                    // Posted so the first-page setup and auto play start after the pager has its
                    // adapter and layout; onPageSelected(0) is called by hand to set up the hints
                    // for the first page.
                    banner.post {
                        bannerProgress.visibility = View.GONE
                        bannerAdapter.onPageSelected(0)
                        bannerAdapter.autoPlay(5000L, 2000L)
                    }
                    // Scrolls the page so the banner sits above the news line; with textNews.top
                    // 900, an indicator 20 px tall and a banner 368 px tall, the target is 900 -
                    // 20 - 368 - 100 = 412.
                    banner.setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) {
                            mainScroller.scrollBy(0, 0)
                            mainScroller.smoothScrollTo(0, (textNews.top - bannerIndicatorDot.height) - banner.height - 100)
                        }
                    }
                }
            } else {
                DebugLog.w(TAG, "load banner failed")
            }
        }
    }

    /**
     * Joins every news text into one ticker string with a gap after each item; an empty list falls
     * back to the no-news message, while a failed request leaves the text as laid out.
     */
    private fun loadNews() {
        thread {
            val response = APIHelper.instance().messageList(
                    MessageType.All, VisibleType.Public)
            if (response.success) {
                val newsList = News(response).newsList
                val newsBuilder = StringBuilder()
                val intervalSpace = "          " // value for add spaces
                newsList.forEach {
                    newsBuilder.append(it.news).append(intervalSpace)
                }
                if (newsBuilder.isEmpty()) {
                    newsBuilder.append(getStringRes(R.string.message_home_no_news))
                }
                runOnUiThread {
                    if (activity == null) return@runOnUiThread
                    textNews ?: return@runOnUiThread
                    textNews.text = newsBuilder.toString()
                }
            } else {
                DebugLog.w(TAG, "load news failed")
            }
        }
    }

    /**
     * Same pattern as the other rows: one request with locale, a new EpgListAdapter bound to the
     * row, then the parsed program list pushed in.
     */
    private fun loadRecommendVod() {
        val epgType = EpgType.VodMovieRecommend
        thread {
            val response = APIHelper.instance().metadataList(epgType.type, true)
            if (response.success) {
                val epgList = Epg(response).programList
                runOnUiThread {
                    if (activity == null) return@runOnUiThread
                    hotVodList ?: return@runOnUiThread
                    val adapter = EpgListAdapter(activity!!)
                    hotVodList.setAdapter(adapter)
                    adapter.refreshList(epgList)
                }
            } else {
                DebugLog.w(TAG, "load hotVodList failed")
            }
        }
    }

    /**
     * Identical to loadRecommendVod except for the e-book recommendation type and target row.
     */
    private fun loadRecommendEBook() {
        val epgType = EpgType.EBookRecommend
        thread {
            val response = APIHelper.instance().metadataList(epgType.type, true)
            if (response.success) {
                val epgList = Epg(response).programList
                runOnUiThread {
                    if (activity == null) return@runOnUiThread
                    hotEBookList ?: return@runOnUiThread
                    val adapter = EpgListAdapter(activity!!)
                    hotEBookList.setAdapter(adapter)
                    adapter.refreshList(epgList)
                }
            } else {
                DebugLog.w(TAG, "load hotEbookList failed")
            }
        }
    }

    /**
     * Unlike the Epg rows, this request is sent without locale and is parsed as a BookRecommend
     * whose book list feeds an RcBookListAdapter.
     */
    private fun loadRecommendBook() {
        val epgType = EpgType.BookRecommendRecommend
        thread {
            val response = APIHelper.instance().metadataList(epgType.type, false)
            if (response.success) {
                val bookRecommend = BookRecommend(response)
                runOnUiThread {
                    if (activity == null) return@runOnUiThread
                    hotBookList ?: return@runOnUiThread
                    val adapter = RcBookListAdapter(activity!!)
                    hotBookList.setAdapter(adapter)
                    adapter.refresh(bookRecommend.bookList)
                }
            } else {
                DebugLog.w(TAG, "load hotBookList failed")
            }
        }
    }

    /**
     * Same flow as the recommendation rows, using the latest-video type and row.
     */
    private fun loadLatestVod() {
        val epgType = EpgType.VodMovieLatest
        thread {
            val response = APIHelper.instance().metadataList(epgType.type, true)
            if (response.success) {
                val epgList = Epg(response).programList
                runOnUiThread {
                    if (activity == null) return@runOnUiThread
                    latestVodList ?: return@runOnUiThread
                    val adapter = EpgListAdapter(activity!!)
                    latestVodList.setAdapter(adapter)
                    adapter.refreshList(epgList)
                }
            } else {
                DebugLog.w(TAG, "load latestVodList failed")
            }
        }
    }

    /**
     * Same flow again for the latest e-book type; the row's adapter is replaced, not reused, on
     * each load.
     */
    private fun loadLatestEBook() {
        val epgType = EpgType.EBookLatest
        thread {
            val response = APIHelper.instance().metadataList(epgType.type, true)
            if (response.success) {
                val epgList = Epg(response).programList
                runOnUiThread {
                    if (activity == null) return@runOnUiThread
                    latestEbookList ?: return@runOnUiThread
                    val adapter = EpgListAdapter(activity!!)
                    latestEbookList.setAdapter(adapter)
                    adapter.refreshList(epgList)
                }
            } else {
                DebugLog.w(TAG, "load latestEbookList failed")
            }
        }
    }
}
