/*
 * Turns a reading-record response into HistoryItems. Each item fills its pid, poster URL and title
 * from fixed keys through HistoryItem's chained setters.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

data class HistoryBookApi(val response: Response) : APIModel(response) {

    private val bookHistoryJson: JSONObject?

    init {
        bookHistoryJson = source?.optJSONObject("ReadingRecordList")
    }
    /**
     * Lazy. A "readingrecord" array yields one item per element; a single object yields exactly
     * one item; if the key is missing, the list is empty.
     */
    val bookList: ArrayList<HistoryItem> by lazy {
        val list = ArrayList<HistoryItem>()
        bookHistoryJson?.optJSONArray("readingrecord")?.let { bookHistoryListJSON ->
            for (i in 0 until bookHistoryListJSON.length()) {
                val historyItem =
                    HistoryItem(bookHistoryListJSON.optJSONObject(i))
                        .pid("opt_pid")
                        .poster("opt_poster_url")
                        .title("title")
                list.add(historyItem)
            }
        }
        // Runs even after the array case, but optJSONObject returns null for an array, so at most
        // one of the two blocks adds items.
        bookHistoryJson?.optJSONObject("readingrecord")?.let {bookHistoryJSON ->
            val historyItem =
                HistoryItem(bookHistoryJSON)
                    .pid("opt_pid")
                    .poster("opt_poster_url")
                    .title("title")
            list.add(historyItem)
        }
        list
    }

}
