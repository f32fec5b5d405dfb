/*
 * Wraps a response and exposes its total count string and a user list built on first access.
 */
package tw.org.pribeno.nclibrary.model

/**
 * User Data Class
 */
data class UserData(private val response: Response) : APIModel(response, null) {

  val total: String? = source?.optString("totalNumber")
  val users: List<User> by lazy {
    val jsonDeviceArray = source?.optJSONArray("result")
    val user = mutableListOf<User>()
    // If the result array is missing, the list stays empty.
    jsonDeviceArray?.apply {
      (0 until length()).mapTo(user) { User(optJSONObject(it)) }
    }
    return@lazy user
  }
}
