/*
 * Base for response models: parses the success body or the error body into one JSONObject, which
 * subclass fields read during their own initialization.
 */
package tw.org.pribeno.nclibrary.model

import org.json.JSONException
import org.json.JSONObject

/**
 * 一定會有兩種 response 可能
 * 要麼成功 要麼錯誤
 * 成功有 body 錯誤有 error
 */
sealed class APIModel(response: Response, extra: Any? = null) {

    var source: JSONObject? = null

    /**
     * Superclass init runs before subclass property initializers, so source is already set when
     * they read it.
     */
    init {
        try {
            source = if (response.success) {
                JSONObject(response.body)
            } else {
                JSONObject(response.errorBody)
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }
}
