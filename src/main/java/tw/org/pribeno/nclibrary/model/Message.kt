/*
 * Maps one comment record to strings, using "" when the object is null; the delete, mask and
 * comment flags are true only for the string "1".
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

data class Message(override val jsonObj: JSONObject?) : Model {
    val programId: String = jsonObj?.optString("pid") ?: ""
    val messageId: String = jsonObj?.optString("id") ?: ""
    val parentId: String = jsonObj?.optString("parent") ?: ""
    val uid: String = jsonObj?.optString("uUID") ?: ""
    val date: String = jsonObj?.optString("date") ?: ""
    val comment: String = jsonObj?.optString("comment") ?: ""
    val canComment: Boolean = jsonObj?.optString("can_comment") == "1"
    val isDelete: Boolean = jsonObj?.optString("is_delete") == "1"
    val isMask: Boolean = jsonObj?.optString("is_mask") == "1"
}
