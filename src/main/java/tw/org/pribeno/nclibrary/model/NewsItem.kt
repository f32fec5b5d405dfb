/*
 * Reads one news JSON object; a missing object or key leaves the strings empty and priority at -1.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

data class NewsItem(override val jsonObj: JSONObject?) : Model {
  val news = jsonObj?.optString("news_synopsis") ?: ""
  val priority = jsonObj?.optInt("priority", -1) ?: -1
  val createTime = jsonObj?.optString("time_create") ?: ""
  val expireTime = jsonObj?.optString("time_exp") ?: ""
}
