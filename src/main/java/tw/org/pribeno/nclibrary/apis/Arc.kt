/*
 * Wraps the playback-progress endpoints: it reads the last position for one content item, lists
 * recent items, and posts start or stop records. Every call reads the current session ID from the
 * shared APIHelper.
 */
package tw.org.pribeno.nclibrary.apis

import tw.org.pribeno.nclibrary.model.Response

class Arc(private val helper: APIHelper) {

    fun lastProcess(contentId: String): Response {
        // The content ID fills the first placeholder and the session ID the second, giving for
        // example /arc/42/sessionid/abc.
        val apiParam = String.format(API_Arc_Last_Process, contentId, helper.sessionID)
        return helper.get(apiParam)
    }

    fun recent(): Response {
        val apiParam = String.format(API_Arc_Recent, helper.sessionID)
        return helper.get(apiParam)
    }

    /**
     * Sends the enum's wire string, so Start posts "play" and Stop posts "stop".
     */
    fun record(type: ArcRecordType, contentId: String, offset: String, id: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)
        jsonMap.put("type", type.type)
        jsonMap.put("contentid", contentId)
        jsonMap.put("offset", offset)
        jsonMap.put("id", id)

        return helper.post(API_Arc_Record_Start, helper.buildJsonString(jsonMap))
    }

    companion object {
        private const val API_Arc_Last_Process = "/arc/%s/sessionid/%s"
        private const val API_Arc_Recent = "/arc/sessionid/%s"
        private const val API_Arc_Record_Start = "/arc"
    }
}
