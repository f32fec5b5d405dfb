/*
 * Reads the session id from a login response, null without a source.
 */
package tw.org.pribeno.nclibrary.model

/**
 * login 成功後回傳的東西
 */
data class LoginInfo(private val response: Response) : APIModel(response) {

    val sessionId: String? = source?.optString("sessionid")
}
