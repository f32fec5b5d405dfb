/*
 * Posts printed-book reading updates and fetches the reading history. The current session ID goes
 * into every JSON body.
 */
package tw.org.pribeno.nclibrary.apis

import tw.org.pribeno.nclibrary.model.Response

class Book(private val helper: APIHelper) {

    /**
     * Builds a four-field JSON body; type and url are sent as given, without validation.
     */
    fun recordPage(bookId: String, url: String, type: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)
        jsonMap.put("bookid", bookId)
        jsonMap.put("type", type)
        jsonMap.put("url", url)

        return helper.post(API_Book_Record, helper.buildJsonString(jsonMap))
    }

    /**
     * Needs only the session, so the history returned is that session's.
     */
    fun historyList(): Response {
        val jsonMap = HashMap<String, String>()
        jsonMap.put("sessionid", helper.sessionID)

        return helper.post(API_Book_History, helper.buildJsonString(jsonMap))
    }

    companion object {
        private const val API_Book = "/book"
        private const val API_Book_Record = "/book/update"
        private const val API_Book_History = "/book/list"
    }
}
