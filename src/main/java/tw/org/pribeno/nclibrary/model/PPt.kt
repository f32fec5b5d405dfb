/*
 * Copies one JSON record into read-only fields when the object is built. Each nullable string is
 * null only when the whole JSON object is null; a missing key reads as an empty string instead.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

data class PPt(override val jsonObj: JSONObject?) : Model {
  val titleEn: String? = jsonObj?.optString(
    "title_en"
  )
  val title: String? = jsonObj?.optString(
    "title"
  )
  val uploadTitle: String? = jsonObj?.optString(
    "upload_title"
  )
  val liveTitle: String? = jsonObj?.optString(
    "live_title"
  )
  val liveStartTime: String? = jsonObj?.optString(
    "live_start_time"
  )
  val createTimestamp: String? = jsonObj?.optString(
    "create_timestamp"
  )
  /**
   * A missing key, a non-numeric value or a null object all give 0 pages.
   */
  val totalPage: Int = jsonObj?.optInt(
    "total_page"
  ) ?: 0
  val status: String? = jsonObj?.optString(
    "status"
  )
  val catchupShift: String? = jsonObj?.optString(
    "catchup_shift"
  )
  val pptId: String? = jsonObj?.optString(
    "ppt_id"
  )
  /**
   * Unlike the other strings, the URL falls back to an empty string, so it is never null.
   */
  val pptUrl: String = jsonObj?.optString(
    "ppt_url"
  ) ?: ""
  val vodTitle: String? = jsonObj?.optString(
    "vod_title"
  )
  val vodId: String? = jsonObj?.optString(
    "vod_id"
  )
  val liveId: String? = jsonObj?.optString(
    "live_id"
  )
}
