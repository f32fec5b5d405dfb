/*
 * Shows an e-book in a WebView and relays between the page's JavaScript, a remote-control command
 * channel, key presses and the backend API. `instance()` supplies the program and a saved page
 * URL. `onCreate` reads that URL and creates the presenter. `initView` builds the WebView and, on
 * Android N and later, starts a background check of an alternate URL. `onViewCreated` waits
 * briefly for that check, reads the Chrome version from the user agent and picks which URL to
 * load. Events from the page arrive through the "nclibtv" bridge and update the menu flags, open
 * search or record the page; outgoing actions go to the page as script calls through `runJS`.
 */
package tw.org.pribeno.nclibrary.fragments.ebook

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import kotlin.concurrent.thread
import org.json.JSONObject
import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.connector.socket.Command
import tw.org.pribeno.nclibrary.connector.socket.presenter.IntroPresenter
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.model.Program
import tw.org.pribeno.nclibrary.tool.DebugLog

class EBookReader : MainBaseFragment(), IEBookReader {

    private val TAG = javaClass.simpleName

    companion object {
        private const val KEY_RECORD_URL = "recordUrl"
        /**
         * The program is assigned to the field directly, while `recordUrl` travels in the
         * arguments bundle for `onCreate` to read; an empty `recordUrl` means no page seek after
         * loading.
         */
        fun instance(program: Program, recordUrl: String = ""): EBookReader {
            val reader = EBookReader()

            val bundle = Bundle()
            bundle.putString(KEY_RECORD_URL, recordUrl)
            reader.arguments = bundle
            reader.program = program
            return reader
        }
    }

    /**
     * These ids are compared with the "id" field of JSON posted by the page; only Back, BookMenu,
     * SettingMenu, Search and Page trigger any action.
     */
    private enum class Event(val value: Int) {
        Back(10001),
        BookMenu(10002),
        Covers(10003),
        SettingMenu(10004),
        ToggleTTS(20001),
        BackgroundColor(30001),
        ToggleMusic(30002),
        BackgroundColorTheme(30003),
        Map(40001),
        Wiki(40002),
        Search(40003),
        ZoomIn(50001),
        ZoomOut(50002),
        Page(90001);

    }

    private var recordUrl : String = ""

    /**
     * Makes the seek to `recordUrl` happen only on the first `onPageFinished`, not on every later
     * navigation or reload.
     */
    private var pageFirstLoaded = false

    /**
     * Both menu flags are changed only by page events in the bridge callback; the toggle methods
     * read them to choose between the open and close scripts.
     */
    private var isBookMenuOpen = false

    private var isSettingMenuOpen = false

    private lateinit var introPresenter: IntroPresenter

    private lateinit var program: Program

    /**
     * Major Chrome version parsed from the user agent in `onViewCreated`; it stays 0 when the
     * agent has no "Chrome/".
     */
    private var versionChrome: Int = 0

    /**
     * Written by the check thread and read on the main thread after the join, so the write must be
     * visible across threads.
     */
    @Volatile
    private var checkURLStatus: Boolean = false

    private var checkURLThread: Thread? = null


    private val nclibJsInterfaceCallback = object : NcLibJsInterface.Callback {

        val TAG = "NCLib JsInterface"

        // Expects JSON such as {"id":10002,"value":""}; `optInt` yields 0 for a missing id, which
        // matches no event.
        override fun onPostEvent(json: String) {
            val eventObj = JSONObject(json)
            val eventId = eventObj.optInt("id")
            val eventValue = eventObj.optString("value")

            DebugLog.i(TAG, "postEvent: $json")

            if (eventId == Event.Back.value) {
                // Bridge methods are not called on the UI thread, so back navigation is posted to
                // it.
                activity?.run {
                    runOnUiThread {
                        onBackPressed()
                    }
                }
            } else if (eventId == Event.BookMenu.value) {
                // Each BookMenu event is treated as a toggle, whatever its value.
                isBookMenuOpen = !isBookMenuOpen
                introPresenter.bookMenuOpened(isBookMenuOpen)

            } else if (eventId == Event.SettingMenu.value) {
                // Only the value "1" means open; any other value, including a missing one, means
                // closed.
                isSettingMenuOpen = eventValue == "1"
                introPresenter.settingMenuOpened(isSettingMenuOpen)

            } else if (eventId == Event.Search.value) {
                showSearch()

            } else if (eventId == Event.Page.value) {
                recordPage(eventValue)

            } else {
                // do nothing
                when (eventId) {
                    Event.Covers.value -> {
                    }
                    Event.ToggleTTS.value -> {
                    }
                    Event.BackgroundColor.value -> {
                    }
                    Event.ToggleMusic.value -> {
                    }
                    Event.BackgroundColorTheme.value -> {
                    }
                    Event.Map.value -> {
                    }
                    Event.Wiki.value -> {
                    }
                    Event.ZoomIn.value -> {
                    }
                    Event.ZoomOut.value -> {
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        introPresenter = IntroPresenter(activity)

        recordUrl = arguments?.getString(KEY_RECORD_URL) ?: ""
    }

    /**
     * view
     */
    private lateinit var webView: WebView

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return initWebView()
    }

    private fun initWebView(): WebView {

        // The "index_7" variant is only tried on API 24 and later; older devices always load
        // `iphoneUrl`.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.d(TAG, "< 7.0 => " + Build.VERSION.SDK_INT)
        } else {
            Log.d(TAG, "> 7.0 => " + Build.VERSION.SDK_INT)
            // Every "index" in the URL is replaced, e.g. ".../book/index.html" becomes
            // ".../book/index_7.html". The check starts here so it runs while the view is built.
            version7URL = program.iphoneUrl.replace("index", "index_7", false)
            checkEbookURL(version7URL)
        }

        webView = WebView(activity as Context)

        // use full parent size
        webView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )

        // Needed both for the page's own scripts and for the `runJS` calls and the bridge.
        webView.settings.javaScriptEnabled = true

        // AutoPlay media without user action
        webView.settings.mediaPlaybackRequiresUserGesture = false

        // Together with wide viewport, this lays the page out by its viewport setting and zooms
        // out to fit the screen width.
        webView.settings.loadWithOverviewMode = true

        webView.settings.useWideViewPort = true

        webView.webViewClient = object  : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                if (!pageFirstLoaded) {
                    pageFirstLoaded = true
                    if (!TextUtils.isEmpty(recordUrl)) {
                        DebugLog.i(TAG, "seek page: $recordUrl")
                        seekPage(recordUrl)
                    }
                }

                // Refocusing after each load keeps key input going to the page.
                webView.requestFocus()
            }
        }

        webView.webChromeClient = WebChromeClient()

        // "nclibtv" is the object name the page's scripts use to post events.
        webView.addJavascriptInterface(NcLibJsInterface(nclibJsInterfaceCallback), "nclibtv")

        return webView
    }

    private var lastSearchText = ""

    private var version7URL = ""


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        var stringUA = webView.settings.userAgentString
        var stringChrome = ""
        var index = 0
        var versionIndex = 0
        Log.i("TAG", "UA: " + webView.settings.userAgentString)
        // Example: for "... Chrome/58.0.3029.83 Mobile ...", `index` finds "C", `versionIndex` the
        // following "/", `index` then the first "." after it, and the substring between gives 58.
        index = stringUA.indexOf("Chrome/", 0, false)
        Log.i("TAG", "index: " + index)
        if (index >= 0) {
            versionIndex = stringUA.indexOf("/", index, false)
            index = stringUA.indexOf(".", index, false)
            stringChrome = stringUA.substring(versionIndex + 1, index)
            versionChrome = stringChrome.toInt()
            Log.i("TAG", "chrome version: " + versionChrome)
        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.d(TAG, "< 7.0 => " + Build.VERSION.SDK_INT)
            webView.loadUrl(program.iphoneUrl)
            Log.d(TAG, "url 0=> " + program.iphoneUrl)
        } else {
            // give the URL check started in initWebView up to a second to finish
            try {
                // `join` waits at most a second; if the check has not finished, `checkURLStatus`
                // is still false and the plain URL is loaded.
                checkURLThread?.join(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            Log.d(TAG, "> 7.0 => " + Build.VERSION.SDK_INT)
            if (checkURLStatus) {
                // The alternate URL needs both a passed check and Chrome 53 or newer.
                if (versionChrome > 52) {
                    webView.loadUrl(version7URL)
                    Log.d(TAG, "url 1-1=> " + version7URL)
                }
                else {
                    webView.loadUrl(program.iphoneUrl)
                    Log.d(TAG, "url 1-2=> " + program.iphoneUrl)
                }
            } else {
                webView.loadUrl(program.iphoneUrl)
                Log.d(TAG, "url 2=> " + program.iphoneUrl)
            }
        }

        // Pushes the current flags so the presenter matches the menu state whenever a view is
        // created.
        introPresenter.bookMenuOpened(isBookMenuOpen)
        introPresenter.settingMenuOpened(isSettingMenuOpen)
        // Reset so a later view needs its own successful check before the alternate URL is used.
        checkURLStatus = false
    }

    /**
     * Release the WebView
     */
    override fun onDestroyView() {
        Log.d(TAG, "Clear webview's resources 1")
        if (webView != null) {
            Log.d(TAG, "Clear webview's resources 2")
            // Teardown order is pause, clear cache and history, detach from the parent, then
            // destroy.
            webView.onPause()

            // Clear cache & history
            webView.clearCache(true)
            webView.clearHistory()

            // Clear view
            webView.removeAllViews()
            (webView.parent as ViewGroup).removeView(webView)
            webView.destroy()

            // force GC
            System.gc()
        }
        super.onDestroyView()
    }

    override fun dispatchKeyEvent(event: KeyEvent?) {
        // Acting only on key-up makes one press toggle the menu once.
        if (event !=null && event.action == KeyEvent.ACTION_UP) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MENU -> {
                    toggleSettingMenu()
                }
            }
        }
    }

    override fun complexControl(controlEvents: String) {
        // Commands come from the remote channel; WebView calls must run on the UI thread.
        runOnUiThread {
            when (controlEvents) {
                Command.toggleBookMenu.command -> {
                    toggleBookMenu()
                }
                Command.toggleSettingMenu.command -> {
                    toggleSettingMenu()
                }
                Command.goTop.command -> {
                    goTop()
                }
                Command.pageDown.command -> {
                    pageDown()
                }
                Command.openGallery.command -> {
                    showGallery()
                }
                Command.toggleTTS.command -> {
                    toggleTTS()
                }
                Command.toggleAudio.command -> {
                    toggleAudio()
                }
                else -> {
                    // Expected form is "<command>:<text>:<bool>", e.g. text "hello" and "false"
                    // searches backwards; only the part between the first and second colons is
                    // used as text, and fewer than three parts are ignored.
                    if (controlEvents.contains(Command.openSearch.command, true)) {
                        val split = controlEvents.split(":")
                        if (split.size > 2) {
                            val text = split[1]
                            val next = split[2].toBoolean()
                            search(text, next)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the API call on a new thread; the result is only logged.
     */
    private fun recordPage(page: String) {
        thread {
            val response = APIHelper.instance().ebookRecordPage(program.pid, page)
            if (response.success) {
                DebugLog.i(">>>" , "record page success")
            } else {
                DebugLog.i(">>>", "record page failed")
            }
        }
    }

    private fun toggleBookMenu() {
        if (!isBookMenuOpen) {
            showBookMenu()
        } else {
            hideBookMenu()
        }
    }

    private fun toggleSettingMenu() {
        if (!isSettingMenuOpen) {
            showSettingMenu()
        } else {
            hideSettingMenu()
        }
    }

    /**
     * Also pushes the text into an open `SearchDialog` so remote searches show there.
     */
    private fun search(text: String, findNext: Boolean = true) {
        // keep the search dialog's text in sync
        dialog?.run {
            if (this is SearchDialog) {
                this.setText(text)
            }
        }

        // New text starts a fresh highlight of all matches; repeating the same text steps to the
        // next (true) or previous (false) match.
        if (lastSearchText != text) {
            lastSearchText = text
            webView.findAllAsync(lastSearchText)

        } else {
            webView.findNext(findNext)
        }
    }

    private fun showSearchDialog() {

        // Closes any current dialog so only one is shown.
        dismissDialog()

        runOnUiThread {
            activity?.run {
                // `dialog` is assigned before `show` so `search` can find the dialog and update
                // its text.
                setDialog(
                        SearchDialog(this).also { this@EBookReader.dialog = it }
                                .onConfirm { text ->
                                    search(text, true)
                                }
                                .onPrev { text ->
                                    search(text, false)
                                }
                                .onNext { text ->
                                    search(text, true)
                                }
                                .onDismissListener {
                                    // Resets `lastSearchText` on dismiss, so reopening with the
                                    // same text starts a new search instead of stepping.
                                    search("")
                                }
                                .show()
                )
            }
        }
    }

    private fun runJS(js: String) {

        DebugLog.i(">>>", "runJS: $js")

        // Before KitKat scripts can only run as "javascript:" URLs, which is why every call
        // carries that prefix; under `evaluateJavascript` the prefix is parsed as a statement
        // label and has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null)
        } else {
            webView.loadUrl(js)
        }
    }

    override fun showBookMenu() {
        runJS("javascript:openNav()")
    }

    override fun hideBookMenu() {
        runJS("javascript:closeNav()")
    }

    override fun showSettingMenu() {
        runJS("javascript:openMenu()")
    }

    override fun hideSettingMenu() {
        runJS("javascript:closeMenu()")
    }

    override fun goTop() {
        runJS("javascript:gotop()")
    }

    override fun pageDown() {
        runJS("javascript:pagedown()")
    }

    override fun showGallery() {
        runJS("javascript:openGallery()")
    }

    override fun showSearch() {
        showSearchDialog()
    }

    override fun toggleTTS() {
        runJS("javascript:playTTS()")
    }

    override fun toggleAudio() {
        runJS("javascript:toggleAudio()")
    }

    override fun seekPage(url: String) {
        // `JSONObject.quote` turns the URL into an escaped JavaScript string literal, so quotes in
        // it cannot break the script.
        runJS("javascript:seekPage(${JSONObject.quote(url)})")
    }

    fun checkEbookURL(url: String)
    {
        // The thread is kept so `onViewCreated` can join it; the status is true only when the API
        // reports success.
        checkURLThread = thread {
            val response = APIHelper.instance().ebookCheckURLStatus(url)
            if (response.success) {
                checkURLStatus = true
            } else {
                checkURLStatus = false
            }
        }
    }
}
