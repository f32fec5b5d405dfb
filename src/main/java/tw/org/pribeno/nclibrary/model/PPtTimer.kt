/*
 * Copies one JSON record into string fields, including number-like ones such as page and
 * live_delay, which callers must parse themselves; each is null only when the whole object is
 * null.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

data class PPtTimer(override val jsonObj: JSONObject?) : Model {
  val id: String? = jsonObj?.optString(
    "id"
  )
  val liveDelay: String? = jsonObj?.optString(
    "live_delay"
  )
  val page: String? = jsonObj?.optString(
    "page"
  )
  val pptId: String? = jsonObj?.optString(
    "ppt_id"
  )
  val createTimestamp: String? = jsonObj?.optString(
    "create_timestamp"
  )
  val programTime: String? = jsonObj?.optString(
    "program_time"
  )
  val pptUrl: String? = jsonObj?.optString(
    "ppt_url"
  )
  val programId: String? = jsonObj?.optString(
    "program_id"
  )
}
