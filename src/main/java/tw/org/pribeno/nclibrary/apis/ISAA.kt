/*
 * Covers the account, session and device calls of the iSAA service. Login, sign-up and add-device
 * take a caller-supplied uuid, so they need no session. Most other calls send helper.sessionID,
 * either as sessionid or, in the user-existence and device calls, under the uUid key. Version and
 * activity checks are GETs, and the rest POST JSON built by buildJsonString.
 */
package tw.org.pribeno.nclibrary.apis

import tw.org.pribeno.nclibrary.model.Response

class ISAA(private val helper: APIHelper) {

    /**
     * A plain GET with no session data.
     */
    fun version(): Response {
        return helper.get(API_iSAA_Version)
    }

    /**
     * The keys here are lower case (authcode, deviceid), while sign-up and the device calls spell
     * them authCode and uUid.
     */
    fun login(uuid: String, authCode: String, deviceId: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("uuid", uuid)
        jsonMap.put("authcode", authCode)
        jsonMap.put("deviceid", deviceId)

        return helper.post(API_iSAA_Login, helper.buildJsonString(jsonMap))
    }

    /**
     * Sends the session ID but does not clear the helper's stored session ID.
     */
    fun logout(): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)

        return helper.post(API_iSAA_Logout, helper.buildJsonString(jsonMap))
    }

    fun user(): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)

        return helper.post(API_iSAA_UserData, helper.buildJsonString(jsonMap))
    }

    /**
     * Uses the caller's uuid, not the session ID, and sends gender under the key sex.
     */
    fun signUp(uuid: String, authCode: String, gender: String, zipCode: String):
        Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("uUid", uuid)
        jsonMap.put("authCode", authCode)
        jsonMap.put("sex", gender)
        jsonMap.put("zipCode", zipCode)

        return helper.post(API_iSAA_UserData_Insert, helper.buildJsonString(jsonMap))
    }

    /**
     * Unlike signUp, identifies the user by sessionid and has no uuid parameter.
     */
    fun updateUser(authCode: String, gender: String, zipCode: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("sessionid", helper.sessionID)
        jsonMap.put("authCode", authCode)
        jsonMap.put("sex", gender)
        jsonMap.put("zipCode", zipCode)

        return helper.post(API_iSAA_UserData_Update, helper.buildJsonString(jsonMap))
    }

    /**
     * Puts the session ID under uUid, the same key that signUp fills with a uuid.
     */
    fun isUserExist(): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("uUid", helper.sessionID)

        return helper.post(API_iSAA_UserData_IsExist, helper.buildJsonString(jsonMap))
    }

    fun isUserActive(): Response {
        // The session ID is appended straight onto a path that ends in a slash, for example
        // /isaa/useractivity/sessionid/abc.
        return helper.get(API_iSAA_UserActivity_IsActive + helper.sessionID)
    }

    /**
     * Sends the session ID as uUid together with the given authCode.
     */
    fun devices(authCode: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("uUid", helper.sessionID)
        jsonMap.put("authCode", authCode)

        return helper.post(API_iSAA_UserDevice, helper.buildJsonString(jsonMap))
    }

    /**
     * Like signUp, takes an explicit uuid instead of the session ID.
     */
    fun addDevice(uuid: String, authCode: String, deviceId: String,
                  description: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("uUid", uuid)
        jsonMap.put("authCode", authCode)
        jsonMap.put("deviceid", deviceId)
        jsonMap.put("description", description)

        return helper.post(API_iSAA_UserDevice_Insert, helper.buildJsonString(jsonMap))
    }

    /**
     * Update, delete and check all identify the user by session ID under uUid and the device by
     * deviceid.
     */
    fun updateDevice(authCode: String, deviceId: String, description: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("uUid", helper.sessionID)
        jsonMap.put("authCode", authCode)
        jsonMap.put("deviceid", deviceId)
        jsonMap.put("description", description)

        return helper.post(API_iSAA_UserDevice_Update, helper.buildJsonString(jsonMap))
    }

    fun deleteDevice(authCode: String, deviceId: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("uUid", helper.sessionID)
        jsonMap.put("authCode", authCode)
        jsonMap.put("deviceid", deviceId)

        return helper.post(API_iSAA_UserDevice_Delete, helper.buildJsonString(jsonMap))
    }

    fun checkDevice(authCode: String, deviceId: String): Response {
        val jsonMap = HashMap<String, String>()

        jsonMap.put("uUid", helper.sessionID)
        jsonMap.put("authCode", authCode)
        jsonMap.put("deviceid", deviceId)

        return helper.post(API_iSAA_UserDevice_Check, helper.buildJsonString(jsonMap))
    }

    companion object {
        private const val API_iSAA = "/isaa"
        private const val API_iSAA_Login = "/isaa/login"
        private const val API_iSAA_Logout = "/isaa/logout"
        private const val API_iSAA_UserActivity_IsActive = "/isaa/useractivity/sessionid/"
        private const val API_iSAA_UserData = "/isaa/userdata"
        private const val API_iSAA_UserData_Insert = "/isaa/userdata/insert"
        private const val API_iSAA_UserData_IsExist = "/isaa/userdata/isuserexist"
        private const val API_iSAA_UserData_Update = "/isaa/userdata/update"
        private const val API_iSAA_UserDevice = "/isaa/userdevice"
        private const val API_iSAA_UserDevice_Check = "/isaa/userdevice/check"
        private const val API_iSAA_UserDevice_Delete = "/isaa/userdevice/delete"
        private const val API_iSAA_UserDevice_Insert = "/isaa/userdevice/insert"
        private const val API_iSAA_UserDevice_Update = "/isaa/userdevice/update"
        private const val API_iSAA_Version = "/isaa/version"
    }
}
