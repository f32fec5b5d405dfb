/*
 * Wraps a response and exposes its total count string and a device list built from the result
 * array on first access.
 */
package tw.org.pribeno.nclibrary.model

/**
 * UserDevice 型別的 API 回應型別
 */
data class UserDevice(private val response: Response) : APIModel(response, null) {
    val total: String? = source?.optString("totalNumber")
    val devices: List<Device> by lazy {
        val jsonDeviceArray = source?.optJSONArray("result")
        val devices = mutableListOf<Device>()
        // If the array is missing, the list stays empty.
        jsonDeviceArray?.apply {
            (0 until length()).mapTo(devices) { Device(optJSONObject(it)) }
        }
        return@lazy devices
    }
}
