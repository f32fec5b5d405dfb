/*
 * Holds share, comment and like flags and counters from a response; flags are true only for the
 * string "1", and counts default to 0.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

/**
 * 取得互動訊息取得的回傳
 */
data class Interaction(val response: Response) :
    APIModel(response) {

    val canShare: Boolean = source?.optString("can_Share") == "1"
    val canComment: Boolean = source?.optString("can_Comment") == "1"

    var shareCount: Int = source?.optInt("share_count") ?: 0
    var commentCount: Int = source?.optInt("comment_count") ?: 0
    var viewCount: Int = source?.optInt("view_count") ?: 0
    var playListCount: Int = source?.optInt("my_playlist_count") ?: 0

    /**
     * Like reads from the same source object as the outer fields.
     */
    val likeInfo = Like(source)

    /**
     * Copies values into the existing likeInfo, since it is a val, so holders of that reference
     * see the change.
     */
    fun changeLikeInfo(info: Like) {
        likeInfo.apply {
            hasLike = info.hasLike
            canLike = info.canLike
            likeCount = info.likeCount
        }
    }

    data class Like(override val jsonObj: JSONObject?) : Model {
        var hasLike: Boolean = jsonObj?.optString("has_like") == "1"
        var canLike: Boolean = jsonObj?.optString("can_like") == "1"
        var likeCount: Int = jsonObj?.optInt("like_count") ?: 0
    }
}
