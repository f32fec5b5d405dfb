/*
 * Reads three string fields from a JSON object, each null if that object is null.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONObject

data class Device(override val jsonObj: JSONObject?) : Model {
    val uuid = jsonObj?.optString("uUid")
    val deviceId = jsonObj?.optString("deviceid")
    val description = jsonObj?.optString("description")
}
