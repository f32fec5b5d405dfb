/*
 * Manages the personal playlist of bookmarks through the shared APIHelper. The list and existence
 * reads are GETs with their values in the path. Add, remove and remove-all are POSTs whose JSON
 * bodies carry the session ID.
 */
package tw.org.pribeno.nclibrary.apis

import tw.org.pribeno.nclibrary.model.Response

class Bookmark(private val helper: APIHelper) {

    fun list(locale: String): Response {
        // An unsupported locale becomes an empty last segment. For example, a rejected locale
        // yields /bookmark/personalplaylist/sessionid/abc/ with a trailing slash.
        val apiParam = String.format(API_Bookmark_List, helper.sessionID, if (helper.isLanguageSupport(locale)) locale else "")
        return helper.get(apiParam)
    }

    /**
     * In this path the content ID comes before the session ID, the reverse of the list path.
     */
    fun exist(contentId: String): Response {
        val apiParam = String.format(API_Bookmark_Exist, contentId, helper.sessionID)
        return helper.get(apiParam)
    }

    fun add(contentId: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)
        jsonMap.put("contentid", contentId)

        return helper.post(API_Bookmark_Add, helper.buildJsonString(jsonMap))
    }

    /**
     * Sends the same two fields as add and differs from it only in the endpoint.
     */
    fun remove(contentId: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)
        jsonMap.put("contentid", contentId)

        return helper.post(API_Bookmark_Remove, helper.buildJsonString(jsonMap))
    }

    /**
     * Carries no content ID, only the session ID, unlike remove.
     */
    fun removeAll(): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)

        return helper.post(API_Bookmark_RemoveAll, helper.buildJsonString(jsonMap))
    }

    companion object {
        private const val API_Bookmark_Add = "/bookmark/add"
        private const val API_Bookmark_Exist = "/bookmark/exist/%s/sessionid/%s"
        private const val API_Bookmark_List = "/bookmark/personalplaylist/sessionid/%s/%s"
        private const val API_Bookmark_Remove = "/bookmark/remove"
        private const val API_Bookmark_RemoveAll = "/bookmark/removeAll"
    }
}
