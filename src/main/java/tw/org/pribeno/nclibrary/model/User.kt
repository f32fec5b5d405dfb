/*
 * Reads user fields from a JSON object by key, with sex read as gender; if the object is null,
 * every field is null.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

/**
 * User Data Class.
 */
data class User(override val jsonObj: JSONObject?) : Model {
  val uuid = jsonObj?.optString("uUid")
  val authCode = jsonObj?.optString("authCode")
  val gender = jsonObj?.optString("sex")
  val zipCode = jsonObj?.optString("zipCode")
  val openDate = jsonObj?.optString("openDate")

}
