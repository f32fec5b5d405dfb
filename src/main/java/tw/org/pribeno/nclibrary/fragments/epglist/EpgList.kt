/*
 * Shows one menu item's submenus as a horizontal row of focusable buttons, with a grid of programs
 * for whichever button has focus. The instance factory puts the title, URL and locale flag in the
 * arguments and sets menuItem directly. onCreate reads the arguments. onViewCreated sets the title
 * and scroll hints, then builds the buttons from the cached subMenuItems or from a background
 * fetch that also classifies each submenu. Focusing a button stores its URL in loadingEpgUrl and
 * fetches its program list on a worker thread; a result is applied only if that URL is still the
 * latest one.
 */
package tw.org.pribeno.nclibrary.fragments.epglist

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import tw.org.pribeno.nclibrary.R
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.custom.adapter.EpgGridAdapter
import tw.org.pribeno.nclibrary.custom.view.EpgGridView
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.model.Epg
import tw.org.pribeno.nclibrary.model.MenuItem
import tw.org.pribeno.nclibrary.model.MenuItems

class EpgList : MainBaseFragment() {

    private lateinit var epgTypeName: String
    private lateinit var epgUrl: String
    private lateinit var menuItem: MenuItem

    /**
     * The last menu button that gained focus normally; focus is sent back here when it arrives on
     * the menu by a DPAD up press.
     */
    private var lastFocusMenu: View? = null
    private var withLocale: Boolean = false
    /**
     * The last event passed to dispatchKeyEvent, read by the menu focus listener to see how focus
     * arrived.
     */
    private var keyEvent: KeyEvent? = null

    /**
     * Written on the UI thread when a button gains focus and read on worker threads by loadEpgList
     * to tell whether its result is still wanted.
     */
    internal var loadingEpgUrl = ""

    internal lateinit var adapter: EpgGridAdapter

    /**
     * Kept in a field so onDestroyView removes the same instance that initView added.
     */
    private var menuScrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    companion object {

        private const val KEY_TYPE = "type"
        private const val KEY_URL = "url"
        private const val KEY_WITH_LOCALE = "withLocale"

        /**
         * menuItem is assigned to the fragment field, not stored in the Bundle, so only instances
         * built here have it set.
         */
        fun instance(epgTypeName: String, epgUrl: String, withLocale: Boolean = false, menuItem: MenuItem): EpgList {
            val fragment = EpgList()
            val args = Bundle()

            fragment.menuItem = menuItem
            args.putSerializable(KEY_TYPE, epgTypeName)
            args.putSerializable(KEY_URL, epgUrl)
            args.putSerializable(KEY_WITH_LOCALE, withLocale)

            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertions throw if the fragment was created without the arguments that
        // instance writes.
        epgTypeName = arguments!!.getString(KEY_TYPE)!!
        epgUrl = arguments!!.getString(KEY_URL)!!
        withLocale = arguments!!.getBoolean(KEY_WITH_LOCALE, false)
        // Created once and reused; each loadEpgList result refreshes it and sets it on the grid
        // again.
        adapter = EpgGridAdapter(activity!!)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_epg_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Both calls use requireView, so they run here rather than in onCreate.
        initView()
        loadEpgData()
    }

    override fun dispatchKeyEvent(event: KeyEvent?) {
        super.dispatchKeyEvent(event)
        // Stored so the focus listener can tell whether the latest key was DPAD up.
        keyEvent = event
    }

    private fun initView() {
        if (!TextUtils.isEmpty(epgTypeName)) {
            val view = requireView().findViewById<TextView>(R.id.textTitle)
            view.text = epgTypeName
        }

        menuScrollListener = object : ViewTreeObserver.OnScrollChangedListener {

            override fun onScrollChanged() {
                // A tolerance in pixels, so a hint hides when the row is within 20 of either edge.
                val offsetDelta = 20

                requireView().findViewById<HorizontalScrollView>(R.id.menuScroller)?.let {
                    val currentX = requireView().findViewById<HorizontalScrollView>(R.id.menuScroller).scrollX
                    val scrollerWidth = requireView().findViewById<HorizontalScrollView>(R.id.menuScroller).width
                    val itemWidth = requireView().findViewById<HorizontalScrollView>(R.id.menuScroller).getChildAt(0).width

                    // Example: scroller 800 wide, content 1500, scrollX 690 gives 800 + 690 = 1490
                    // >= 1480, so the end hint is hidden.
                    val isScrollEnd = scrollerWidth + currentX >= itemWidth - offsetDelta

                    // The start hint is hidden while scrollX is below 20.
                    requireView().findViewById<ImageView>(R.id.tipMenuStart).visibility = if (requireView().findViewById<HorizontalScrollView>(R.id.menuScroller).scrollX < offsetDelta) View.INVISIBLE else View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.tipMenuEnd).visibility = if (isScrollEnd) View.INVISIBLE else View.VISIBLE
                }
            }
        }
        requireView().findViewById<HorizontalScrollView>(R.id.menuScroller).viewTreeObserver.addOnScrollChangedListener(menuScrollListener)
    }

    // The listener sits on the window's observer, so it leaves with the view.
    override fun onDestroyView() {
        requireView().findViewById<HorizontalScrollView>(R.id.menuScroller).viewTreeObserver.removeOnScrollChangedListener(menuScrollListener)
        super.onDestroyView()
    }

    private fun startViewAnimation() {
        // Moves the start hint left and the end hint right by the _10sdp dimension, each from an
        // offset of 0.
        val moveRange = resources.getDimension(R.dimen._10sdp)
        buildTranslationAnimator(requireView().findViewById(R.id.tipMenuStart), 0f, -moveRange).start()
        buildTranslationAnimator(requireView().findViewById(R.id.tipMenuEnd), 0f, moveRange).start()
    }

    private fun loadEpgData() {

        // A cached non-empty list is laid out directly; a null or empty list triggers a new fetch.
        if (menuItem.subMenuItems != null && menuItem.subMenuItems!!.isNotEmpty())
            loadMenuInLayout(menuItem.subMenuItems!!)
        else
            menuItem.subMenuItems = loadMenuItems(menuItem.url)
    }

    /**
     * menuName is passed to metadataList as the menu's URL.
     */
    private fun loadMenuItems(menuName: String, withLocale: Boolean = false): List<MenuItem>? {
        // Returned at once and filled by the thread, so the caller's cache holds the submenus once
        // they have loaded.
        val menuItemList = arrayListOf<MenuItem>()

        thread {
            // The progress dialog is shown and dismissed on this worker thread; dismissDialog runs
            // after both success and failure.
            showProgressDialog(getStringRes(R.string.progress_message_load_epg_data))
            val response = APIHelper.instance().metadataList(menuName, withLocale)
            if (response.success) {
                val menuItems = MenuItems(response)

                for (item in menuItems.items) {
                    // URLs containing "bookrecommend" in any case are typed without a request;
                    // every other item costs one more request, made in turn on this thread.
                    if (item.url.contains("bookrecommend", true))
                        item.type = MenuItem.Type.BookRecommend
                    else
                        loadMenuItemData(item)
                }
                // Filled only after every item has its type, so the buttons built from this list
                // carry their final types.
                menuItemList.addAll(menuItems.items)

                runOnUiThread {
                    // update UI
                    loadMenuInLayout(menuItemList)
                }

            } else {
                // On failure the returned list stays empty, and no buttons are added.
                toast("Load $menuName failed..")
            }
            dismissDialog()
        }
        return menuItemList
    }

    @Suppress("NAME_SHADOWING")
    internal fun loadMenuItemData(menuItem: MenuItem) {

        val response = APIHelper.instance().metadataList(menuItem.url)
        if (response.success) {
            val menuItems = MenuItems(response)
            if (menuItems.itemsJSONArray != null) { //這是一個menuItem
                menuItem.type = MenuItem.Type.MenuItem
            } else {
                val epg = Epg(response)
                if (epg.programList.size > 0) {
                    val program = epg.programList[0]
                    if (program.pid.startsWith("1", true))
                        menuItem.type = MenuItem.Type.Vod
                    else if (program.pid.startsWith("6", true))
                        menuItem.type = MenuItem.Type.EBook
                    else
                        menuItem.type = MenuItem.Type.Unknown
                } else {
                    menuItem.type = MenuItem.Type.Unknown
                }
            }
        } else {
            toast("Load ${menuItem.name} failed..")
        }
    }

    /**
     * Adds one tab button per item to menuLayout, links left and right focus in a ring, then
     * focuses the first button.
     */
    internal fun loadMenuInLayout(menuItems: List<MenuItem>) {

        val menuFocusedListener = object : View.OnFocusChangeListener {

            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    // When focus reaches the menu through DPAD up, it is returned to the previous
                    // button and nothing reloads. If no button had focus before, the new one keeps
                    // focus without loading.
                    if (keyEvent != null && keyEvent!!.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (lastFocusMenu != null)
                            lastFocusMenu!!.requestFocus()
                        return
                    }
                    lastFocusMenu = view
                    (requireView().findViewById<EpgGridView>(R.id.epgListView))?.let {
                        // The grid stays hidden until loadEpgList applies a result, so the
                        // previous submenu's programs are not shown under the new button.
                        it.visibility = View.GONE

                        val menuItem = view.tag as MenuItem
                        // Set before the request starts, so a later focus change makes any earlier
                        // pending result stale.
                        loadingEpgUrl = menuItem.url
                        when (menuItem.type) {
                            // Only Vod and EBook items load a program list; nested menus show a
                            // not-published message, and BookRecommend, Unknown or unset types
                            // show a no-data message.
                            MenuItem.Type.MenuItem -> toast(getStringRes(R.string.message_data_not_publish))
                            MenuItem.Type.Vod, MenuItem.Type.EBook -> {
                                loadEpgList(menuItem.url)
                            }
                            else -> toast(getStringRes(R.string.message_data_result_none))
                        }
                    }
                }
            }
        }


        activity?.let {
            // One LayoutParams instance is shared by all buttons: a fixed width, wrap-content
            // height and a defaultMargin left margin.
            val lp = LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.defaultButtonWidth),
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.leftMargin = resources.getDimensionPixelSize(R.dimen.defaultMargin)
            for (menuItem in menuItems) {
                val button = View.inflate(context, R.layout.view_tab_button, null) as Button
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    // The value 1 is View.FOCUSABLE, and this property exists only from API 26 on.
                    button.focusable = 1

                button.isFocusableInTouchMode = true
                // Each button needs its own id, because the nextFocusLeftId and nextFocusRightId
                // links below refer to ids.
                button.id = View.generateViewId()
                button.text = menuItem.name
                // The focus listener reads the MenuItem back from this tag.
                button.tag = menuItem
                button.setTextColor(Color.WHITE)
                button.onFocusChangeListener = menuFocusedListener //requestfocus會觸發了該listener
                button.layoutParams = lp

                requireView().findViewById<LinearLayout>(R.id.menuLayout).addView(button)
            }

            val menuCount = requireView().findViewById<LinearLayout>(R.id.menuLayout).childCount
            if (requireView().findViewById<LinearLayout>(R.id.menuLayout) == null || menuCount <= 0)
                return

            // Menu focus wraps around at both ends
            for (i in 0 until menuCount)
                // With three buttons, button 0 points left to button 2, and buttons 1 and 2 point
                // to the one before them.
                if (i == 0) {
                    requireView().findViewById<LinearLayout>(R.id.menuLayout).getChildAt(i).nextFocusLeftId = requireView().findViewById<LinearLayout>(R.id.menuLayout).getChildAt(menuCount - 1).id
                } else {
                    requireView().findViewById<LinearLayout>(R.id.menuLayout).getChildAt(i).nextFocusLeftId = requireView().findViewById<LinearLayout>(R.id.menuLayout).getChildAt(i - 1).id
                }

            for (i in 0 until menuCount) {
                // Each button points right to the next one, and the last points back to button 0.
                if (i < menuCount - 1) {
                    requireView().findViewById<LinearLayout>(R.id.menuLayout).getChildAt(i).nextFocusRightId = requireView().findViewById<LinearLayout>(R.id.menuLayout).getChildAt(i + 1).id
                } else {
                    requireView().findViewById<LinearLayout>(R.id.menuLayout).getChildAt(i).nextFocusRightId = requireView().findViewById<LinearLayout>(R.id.menuLayout).getChildAt(0).id
                }
            }

            requireView().findViewById<LinearLayout>(R.id.menuLayout).getChildAt(0)?.let {

                // Posted so the row has been laid out and its widths are measured. Focusing the
                // first button also loads that submenu's programs.
                it.post {
                    it.requestFocus()
                    val menuLayoutWidth = requireView().findViewById<LinearLayout>(R.id.menuLayout).width
                    val menuScrollerWidth = (requireView().findViewById<LinearLayout>(R.id.menuLayout).parent as ViewGroup).width
                    // The end hint is shown at once when the button row is wider than its scroll
                    // container, before any scroll event.
                    if (menuLayoutWidth > menuScrollerWidth) {
                        requireView().findViewById<ImageView>(R.id.tipMenuEnd).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Fetches the program list on a worker thread and applies it on the UI thread only if
     * epgTypeUrl is still the latest selection.
     */
    private fun loadEpgList(epgTypeUrl: String) {
        thread {

            val response = APIHelper.instance().metadataList(epgTypeUrl)
            // Drop the result if another menu was selected meanwhile
            if (loadingEpgUrl == epgTypeUrl) {
                if (response.success) {

                    val epg = Epg(response)
                    runOnUiThread {
                        requireView().findViewById<EpgGridView>(R.id.epgListView)?.let {
                            it.visibility = View.VISIBLE
                        }
                        // The list is refreshed before the adapter is set, so the grid binds the
                        // new programs.
                        this.adapter.refreshList(epg.programList)
                        requireView().findViewById<EpgGridView>(R.id.epgListView)?.let {
                            it.setAdapter(this.adapter)
                        }
                    }

                } else {
                    // Errors are shown only for the current selection, because stale responses are
                    // dropped before this check.
                    toast(response.errorBody)
                }
            }
        }
    }
}
