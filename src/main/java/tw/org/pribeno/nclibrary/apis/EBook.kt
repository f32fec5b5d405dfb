/*
 * Talks to the e-book endpoints. The last-page, page-update, history and suggestion calls each
 * POST a JSON body that carries the session ID. URL status checks go straight to the helper.
 */
package tw.org.pribeno.nclibrary.apis

import tw.org.pribeno.nclibrary.model.Response

class EBook(private val helper: APIHelper) {

    /**
     * Posts to the base /ebook path with the session and e-book IDs, and returns whatever Response
     * the helper builds.
     */
    fun lastRecordPage(eBookId: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)
        jsonMap.put("ebookid", eBookId)

        return helper.post(API_EBook, helper.buildJsonString(jsonMap))
    }

    /**
     * Mirrors Book.recordPage but sends the ID under ebookid to the e-book update path.
     */
    fun recordPage(eBookId: String, url: String, type: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)
        jsonMap.put("ebookid", eBookId)
        jsonMap.put("type", type)
        jsonMap.put("url", url)

        return helper.post(API_EBook_Record, helper.buildJsonString(jsonMap))
    }

    fun historyList(): Response {
        val jsonMap = HashMap<String, String>()
        jsonMap.put("sessionid", helper.sessionID)

        return helper.post(API_EBook_History, helper.buildJsonString(jsonMap))
    }

    /**
     * Suggestions are requested for one specific e-book, so eBookId is sent alongside the session.
     */
    fun suggestionList(eBookId: String): Response {
        val jsonMap = HashMap<String, String>()
        jsonMap.put("sessionid", helper.sessionID)
        jsonMap.put("ebookid", eBookId)

        return helper.post(API_EBook_Suggestion, helper.buildJsonString(jsonMap))
    }

    /**
     * Skips the endpoint constants and the session, and passes the full URL to helper.checkURL
     * unchanged.
     */
    fun checkURLStatus(url: String): Response {
        return helper.checkURL(url)
    }

    companion object {
        private const val API_EBook = "/ebook"
        private const val API_EBook_Record = "/ebook/update"
        private const val API_EBook_History = "/ebook/list"
        private const val API_EBook_Suggestion = "/ebook/rcmdlist"
    }
}
