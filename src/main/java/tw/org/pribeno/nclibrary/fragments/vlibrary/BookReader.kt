/*
 * Shows a recommended book's program page in a WebView and reports the read to the service on a
 * worker thread. instance must build the reader, since onViewCreated reads the lateinit book and
 * fails if it was never set. initView makes the WebView, onViewCreated loads the page and records
 * it, and onDestroyView destroys the WebView, so all three follow the fragment's view lifecycle in
 * that order.
 */
package tw.org.pribeno.nclibrary.fragments.vlibrary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import kotlin.concurrent.thread

import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.model.Book
import tw.org.pribeno.nclibrary.tool.DebugLog

/**
 * Trial reading of a recommended book: its program page in a WebView. Opening it records the read,
 * so the book shows in the history.
 */
class BookReader : MainBaseFragment() {

    /**
     * The tag on this page's DebugLog lines.
     */
    private val TAG = javaClass.simpleName

    private lateinit var book: Book

    private lateinit var webView: WebView

    companion object {
        /**
         * book is not put into the arguments, so it is set only on a fragment built here.
         */
        fun instance(book: Book): BookReader {
            val reader = BookReader()
            reader.book = book
            return reader
        }
    }

    /**
     * The WebView is made in code and fills its parent. Wide viewport with overview mode zooms out
     * until the page's width fits the view.
     */
    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        webView = WebView(mainActivity)
        webView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Focus moves to the WebView after every finished load, so key presses go to the
                // page and not to a view outside it.
                webView.requestFocus()
            }
        }
        return webView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same URL is loaded and recorded, so the history points at the page that was shown.
        webView.loadUrl(book.iphoneProgramUrl)
        recordPage(book.iphoneProgramUrl)
    }

    private fun recordPage(url: String) {
        // The network call runs off the UI thread. Its result is only logged, so a failed record
        // changes nothing on screen.
        thread {
            val response = APIHelper.instance().bookRecordPage(book.pid, url)
            DebugLog.i(TAG, "record page " + if (response.success) "success" else "failed")
        }
    }

    override fun onDestroyView() {
        webView.destroy()
        super.onDestroyView()
    }
}
