/*
 * JSON-backed record whose three fields are filled through chained setter calls. Each call reads
 * one key and returns the same instance.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

data class HistoryItem(override val jsonObj: JSONObject?) : Model {
    /**
     * Lateinit: reading a field before its setter has run throws.
     */
    lateinit var pid: String
    lateinit var posterUrl: String
    lateinit var title: String

    fun pid(key: String): HistoryItem {
        // A null JSON object gives an empty string.
        pid = jsonObj?.optString(key) ?: ""
        return this
    }

    fun title(key: String): HistoryItem {
        title = jsonObj?.optString(key) ?: ""
        return this
    }

    fun poster(key: String): HistoryItem {
        posterUrl = jsonObj?.optString(key) ?: ""
        return this
    }
}
