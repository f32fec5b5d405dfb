/*
 * Exposes the version string read from the response's source object.
 */
package tw.org.pribeno.nclibrary.model

/**
 * 這是一個用來儲存版本號碼的用戶端資料類別
 */
data class VersionInfo(private val response: Response) : APIModel(response, null) {
    val version: String? = source?.optString("version")
}
