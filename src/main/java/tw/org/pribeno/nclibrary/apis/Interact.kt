/*
 * Sends like and comment requests for a program through the shared APIHelper. Each method builds a
 * string map that starts with the helper's session id and adds its own fields. It serializes the
 * map with buildJsonString and posts it to one fixed path, returning the helper's Response
 * unchanged. interact chooses its path from an InteractOption, while add, update and delete always
 * go to their own comment paths.
 */
package tw.org.pribeno.nclibrary.apis

import tw.org.pribeno.nclibrary.model.Response

class Interact(private val helper: APIHelper){

    companion object {
        private const val API_Interact = "/interact"
        private const val API_Interact_Likes = "/interact/like"
        private const val API_Interact_Likes_Like = "/interact/like/update"
        private const val API_Interact_Likes_Withdraw = "/interact/like/delete"

        private const val API_Interact_Comment = "/interact/comment"
        private const val API_Interact_Comment_Add = "/interact/comment/insert"
        private const val API_Interact_Comment_Delete = "/interact/comment/delete"
        private const val API_Interact_Comment_Update = "/interact/comment/update"
    }

    /**
     * Sends only the session id and pid. LikesInfo, Like, Withdraw and CommentsInfo each map to
     * their own path, and any other option falls through to the general interact path.
     */
    fun interact(pid: String, type: InteractOption): Response
    {
        val jsonMap = HashMap<String, String>()
        // The session id is read from the helper on every call, so these requests always carry its
        // current value.
        jsonMap["sessionid"] = helper.sessionID
        jsonMap["pid"] = pid

        return when (type) {
            InteractOption.LikesInfo -> helper.post(API_Interact_Likes, helper.buildJsonString(jsonMap))
            InteractOption.Like -> helper.post(API_Interact_Likes_Like, helper.buildJsonString(jsonMap))
            InteractOption.Withdraw -> helper.post(API_Interact_Likes_Withdraw, helper.buildJsonString(jsonMap))
            InteractOption.CommentsInfo -> helper.post(API_Interact_Comment, helper.buildJsonString(jsonMap))
            else -> helper.post(API_Interact, helper.buildJsonString(jsonMap))
        }
    }

    fun add(pid: String, comment: String, parent: String, canComment: String): Response {
        val jsonMap = HashMap<String, String>()
        jsonMap["sessionid"] = helper.sessionID
        jsonMap["pid"] = pid
        jsonMap["comment"] = comment
        jsonMap["parent"] = parent
        jsonMap["can_comment"] = canComment

        return helper.post(API_Interact_Comment_Add, helper.buildJsonString(jsonMap))
    }

    /**
     * Sends the same fields as add, plus the id of the comment being changed.
     */
    fun update(id: String, pid: String, comment: String, parent: String, canComment: String): Response {
        val jsonMap = HashMap<String, String>()
        jsonMap["sessionid"] = helper.sessionID
        jsonMap["id"] = id
        jsonMap["pid"] = pid
        jsonMap["comment"] = comment
        jsonMap["parent"] = parent
        jsonMap["canComment"] = canComment

        return helper.post(API_Interact_Comment_Update, helper.buildJsonString(jsonMap))
    }

    /**
     * Identifies the comment to remove by its id and the program's pid only.
     */
    fun delete(id: String, pid: String): Response {
        val jsonMap = HashMap<String, String>()
        jsonMap["sessionid"] = helper.sessionID
        jsonMap["id"] = id
        jsonMap["pid"] = pid

        return helper.post(API_Interact_Comment_Delete, helper.buildJsonString(jsonMap))
    }
}
