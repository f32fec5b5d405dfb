/*
 * Parses a playback-history response into HistoryItem objects, reading "PlayingRecordList" from
 * the APIModel source and building the list lazily on first access.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

/**
 * 瀏覽歷史紀錄取得的回傳
 */
data class HistoryVodApi(val response: Response) :
    APIModel(response) {

    private val videoHistoryJson: JSONObject? =
        source?.optJSONObject("PlayingRecordList")

    /**
     * playingrecord 可能是陣列，也可能是單一物件，兩種都收進清單
     */
    val videoList: ArrayList<HistoryItem> by lazy {
        val historyList = arrayListOf<HistoryItem>()
        // optJSONArray gives null when "playingrecord" is a single object, so this branch runs
        // only for the array form.
        val videoHistoryListJSON = videoHistoryJson?.optJSONArray("playingrecord")
        if (videoHistoryListJSON != null) {
            val length = videoHistoryListJSON.length()
            for (i in 0 until length) {
                val historyItem = HistoryItem(videoHistoryListJSON.optJSONObject(i))
                    .pid("programId")
                    .poster("posterURL")
                    .title("programTitle")
                historyList.add(historyItem)
            }
        }
        // optJSONObject gives null for the array form, so at most one branch adds items, and a
        // missing field leaves the list empty.
        val videoHistoryJSON = videoHistoryJson?.optJSONObject("playingrecord")
        if (videoHistoryJSON != null) {
            val historyItem = HistoryItem(videoHistoryJSON)
                .pid("programId")
                .poster("posterURL")
                .title("programTitle")
            historyList.add(historyItem)
        }
        historyList
    }
}
