/*
 * Holds one request's status code, body, error body and success flag, logging any non-empty error
 * body.
 */
package tw.org.pribeno.nclibrary.model

import tw.org.pribeno.nclibrary.tool.DebugLog

data class Response (
        val statusCode: Int,
        val body: String,
        val errorBody: String,
        val success: Boolean
) {
    init {
        if (!errorBody.isEmpty())
            DebugLog.i(javaClass.simpleName, "error $statusCode: $errorBody")
    }
}
