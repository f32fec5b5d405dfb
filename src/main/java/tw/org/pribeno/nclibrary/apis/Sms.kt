package tw.org.pribeno.nclibrary.apis

import tw.org.pribeno.nclibrary.model.Response

class Sms(private val helper: APIHelper){

    /**
     * Api SMS Section
     */

    companion object {
        private const val API_Sms                    = "/sms"
        private const val API_Sms_Available          = "$API_Sms/%s/sessionid/%s"
        /**
         * This path takes only the session id, so the request names no content.
         */
        private const val API_Sms_Recent_Purchase    = "$API_Sms/sessionid/%s"
    }

    /**
     * Make a request to [contentId] asking to purchase [price] for a [duration] time.
     * @param [contentId] Content id to purchase.
     * @param [price] Price to set for when purchasing.
     * @param [duration] For how long after payment should the service be valid.
     */
    fun purchase(contentId: String, price: String, duration: String): Response
    {
        // Price and duration are sent as strings exactly as given; no parsing or range check
        // happens here.
        val jsonMap = HashMap<String, String>()
        jsonMap["sessionid"] = helper.sessionID
        jsonMap["contentid"] = contentId
        jsonMap["price"] = price
        jsonMap["duration"] = duration

        // Purchases POST to the bare "/sms" base, which the GET lookups below extend with path
        // segments.
        return helper.post(API_Sms, helper.buildJsonString(jsonMap))
    }

    /**
     * Request MW to check if [contentId] is already in purchase list.
     * @param [contentId] contentId to check.
     */
    fun available(contentId: String): Response
    {
        // The content id fills the first slot, then the session id.
        val apiParam = String.format(API_Sms_Available, contentId, helper.sessionID)
        return helper.get(apiParam)
    }

    fun recentPurchase(): Response
    {
        val apiParam = String.format(API_Sms_Recent_Purchase, helper.sessionID)
        return helper.get(apiParam)
    }

}
