/*
 * Wraps one menu entry; type and subMenuItems are mutable, starting as MenuItem and null.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

/**
 * 選單回傳裡面的 item 物件
 */
data class MenuItem(override val jsonObj: JSONObject?) : Model {
    /**
     * For example, "list.xml" becomes "list"; a null object gives "".
     */
    val url: String = (jsonObj?.optString("xmlurl") ?: "").removeSuffix(".xml")
    val name: String? = jsonObj?.optString("name")
    var type: Type = Type.MenuItem
    var subMenuItems: List<MenuItem>? = null

    enum class Type {
        MenuItem, Vod, EBook, BookRecommend, Unknown
    }
}
