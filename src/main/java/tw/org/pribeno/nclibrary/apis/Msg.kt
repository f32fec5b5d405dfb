package tw.org.pribeno.nclibrary.apis

import tw.org.pribeno.nclibrary.model.Response

class Msg(private val helper: APIHelper){

    /** Msg API
     */

    companion object {
        private const val API_Message = "/msg"
        /**
         * The dated form adds "/time/<date>" between the type and session segments; both share the
         * "/msg" base used by the POST in option().
         */
        private const val API_Message_With_Date = "$API_Message/%s/type/%s/time/%s/sessionid/%s"
        private const val API_Message_Without_Date = "$API_Message/%s/type/%s/sessionid/%s"
    }

    /**
     * Executes option on a message.
     * @param option See [MessageOptions] Enum.
     * @param msgId The message id to operate on.
     */
    fun option(option: MessageOptions, msgId: String): Response
    {
        val jsonMap = HashMap<String, String>()
        jsonMap["sessionid"] = helper.sessionID
        // The server receives the option's lowercase string value, such as "deleteall".
        jsonMap["type"] = option.option
        jsonMap["msgid"] = msgId

        return helper.post(API_Message, helper.buildJsonString(jsonMap))
    }
    /**
     * Get a list of messages thru two parameter, see below, optionally limited by a date.
     * @param [msgType] Can be [MessageType.ALL], [MessageType.BROADCAST], [MessageType.UNICAST]
     * @param [visibleType] Can be [VisibleType.ALL], [VisibleType.VISIBLE], [VisibleType.INVISIBLE]
     * @param [date] A date input made by NC client.
     */
    fun list(msgType: MessageType, visibleType: VisibleType): Response
    {
        val apiParam = String.format(API_Message_Without_Date, msgType.type, visibleType.type, helper.sessionID)
        return helper.get(apiParam)
    }

    fun list(msgType: MessageType, visibleType: VisibleType, date: String): Response
    {
        // The date is placed in the path exactly as passed, with no formatting or escaping, so
        // callers must supply the form the server expects.
        val apiParam = String.format(API_Message_With_Date, msgType.type, visibleType.type, date, helper.sessionID)
        return helper.get(apiParam)
    }
}
