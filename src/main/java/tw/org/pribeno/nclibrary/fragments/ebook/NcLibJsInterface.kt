/*
 * Exposes postEvent to WebView JavaScript and passes the JSON string unchanged to the optional
 * callback; with no callback it does nothing.
 */
package tw.org.pribeno.nclibrary.fragments.ebook

import android.webkit.JavascriptInterface
import org.json.JSONException

class NcLibJsInterface(private val callback: Callback? = null) {

    interface Callback {
        @Throws(JSONException::class)
        fun onPostEvent(json: String)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun postEvent(jsonStr: String) {
        callback?.onPostEvent(jsonStr)
    }

}
