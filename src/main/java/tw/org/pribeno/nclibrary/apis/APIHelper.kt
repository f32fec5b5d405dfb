/*
 * Provides one process-wide client for a REST server: most public methods forward to a per-area
 * helper (ISAA, Metadata, Sms, Arc, Msg, Interact, Bookmark, EBook, Book), and each helper is
 * built with this instance. The internal get, post, checkURL and buildJsonString give code in the
 * module a shared way to build JSON bodies and send requests. Every request carries the current
 * session id as a JSESSIONID cookie, and its result is read into a Response holding the status,
 * body, error body and a success flag. login stores the credentials and the session id. When a GET
 * or POST gets a 401 asking to log in again, login is replayed with the stored credentials, but
 * the failed response is still returned, so callers must repeat the call themselves.
 */
package tw.org.pribeno.nclibrary.apis

import android.content.res.Resources
import android.support.v4.os.ConfigurationCompat

import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.HashMap
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONObject

import tw.org.pribeno.nclibrary.model.LoginInfo
import tw.org.pribeno.nclibrary.model.Response
import tw.org.pribeno.nclibrary.tool.DebugLog

/**
 * Callers cannot construct this class because the constructor is private; they reach the single
 * shared object through instance().
 */
class APIHelper private constructor() {
    /**
     * This is empty until a successful login and is cleared again by a successful logout; init
     * sends it on every request, including while it is empty.
     */
    internal var sessionID = ""
        private set
    /**
     * uuid, authCode and deviceId hold the values from the last login call, including a failed
     * one, so that get and post can replay the login when the session expires.
     */
    private var uuid = ""
    private var authCode = ""
    private var deviceId = ""

    /**
     * These helpers are created together with the singleton and each receives this instance.
     */
    private val iSAA = ISAA(this)

    private val metaData = Metadata(this)

    private val sms = Sms(this)

    private val arc = Arc(this)

    private val msg = Msg(this)

    private val interact = Interact(this)

    private val bookmark = Bookmark(this)

    private val eBook = EBook(this)
    private val book = Book(this)

    companion object {
        /**
         * The system property nclibrary.api points the client at another server.
         */
        private val Domain = System.getProperty("nclibrary.api", "http://203.0.113.10/ott.rest2.api/rest")
        // Domain is read once when the class loads and has no trailing separator, because get and
        // post append the path directly, as in "$Domain$url".
        private val tag = APIHelper::class.java.simpleName
        // The object is created on first access, and every later call to instance() returns that
        // same object.
        private val instance: APIHelper by lazy { synchronized(this) { APIHelper() } }

        fun instance(): APIHelper = instance
    }

    /**
     * 取得 REST API 版本
     */
    fun version(): Response {
        return iSAA.version()
    }

    /**
     * 登入
     *
     * @param uuid 用戶代號
     * @param authCode 授權碼
     * @param deviceId 裝置 UUID
     *
     * @return Response
     */
    @Synchronized
    fun login(uuid: String, authCode: String, deviceId: String): Response {
        // The credentials are saved before the result is checked, so a failed login still replaces
        // what a later expiry replay will send.
        val response = iSAA.login(uuid, authCode, deviceId)

        this.uuid = uuid
        this.authCode = authCode
        this.deviceId = deviceId

        if (response.success) {
            val loginInfo = LoginInfo(response)
            // A successful login with no session id in its payload leaves sessionID as an empty
            // string.
            sessionID = loginInfo.sessionId ?: ""
        }

        return response
    }

    /**
     * 登出
     *
     * @return Response
     */
    fun logout(): Response {
        val response = iSAA.logout()

        if (response.success) {
            // sessionID is cleared only when logout succeeds; after a failed logout the old id
            // keeps being sent.
            sessionID = ""
        }

        return response
    }

    /**
     * 取得用戶授權碼
     *
     * @return Response
     */
    fun user(): Response {
        return iSAA.user()
    }

    /**
     * 註冊
     *
     * @param uuid 用戶代號
     * @param authCode 授權碼
     * @param gender 性別
     * @param zipCode 郵遞區號
     *
     * @return Response
     */
    fun signUp(uuid: String, authCode: String, gender: String, zipCode: String): Response {
        return iSAA.signUp(uuid, authCode, gender, zipCode)
    }

    /**
     * 更新用戶使用者資料
     *
     * @param authCode 授權碼
     * @param gender 性別
     * @param zipCode 郵遞區號
     */
    fun updateUser(authCode: String, gender: String, zipCode: String): Response {
        return iSAA.updateUser(authCode, gender, zipCode)
    }

    /**

     * 用戶是否已註冊 EPG

     * @return Response
     */
    fun isUserExist(): Response {
        return iSAA.isUserExist()
    }

    /**
     * 確認註冊後的用戶是否是 active 狀態

     * @return Response
     */
    fun isUserActive(): Response {
        return iSAA.isUserActive()
    }

    /**
     * 取得用戶所有裝置
     *
     * @param authCode 授權碼
     *
     * @return Response
     */
    fun devices(authCode: String): Response {
        return iSAA.devices(authCode)
    }

    /**
     * 新增裝置
     *
     * @param uuid 用戶代號
     * @param authCode 授權碼
     * @param deviceId 裝置 UUID
     * @param description 裝置描述
     *
     * @return Response
     */
    fun addDevice(uuid: String, authCode: String, deviceId: String, description: String): Response {
        return iSAA.addDevice(uuid, authCode, deviceId, description)
    }

    /**
     * 刪除裝置
     *
     * @param authCode 授權碼
     * @param deviceId 裝置 UUID
     *
     * @return Response
     */
    fun deleteDevice(authCode: String, deviceId: String): Response {
        return iSAA.deleteDevice(authCode, deviceId)
    }

    /**
     * 確認裝置
     *
     * @param authCode 授權碼
     * @param deviceId 裝置 UUID
     *
     * @return Response
     */
    fun checkDevice(authCode: String, deviceId: String): Response {
        return iSAA.checkDevice(authCode, deviceId)
    }

    /**
     * 更新裝置
     *
     * @param authCode 授權碼
     * @param deviceId 裝置 UUID
     * @param description 裝置描述
     *
     * @return Response
     */
    fun updateDevice(authCode: String, deviceId: String, description: String): Response {
        return iSAA.updateDevice(authCode, deviceId, description)
    }

    fun metadataRecommendList(programId: String) : Response {
        return metaData.recommendList(programId)
    }

    /**
     * 取得 MetaData 列表
     *
     * @param withLocale 是否附加系統語系
     */
    fun metadataList(epgTypeName: String, withLocale: Boolean = false): Response {

        val locale: String

        if (withLocale) {
            // This reads the first locale of the system configuration, not of the app's own
            // configuration.
            val systemLocale: Locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]

            // 只取「語言_地區」部分
            locale = systemLocale.toString().toLowerCase().let {
                val pattern: Pattern = Pattern.compile("[a-zA-Z]+_[a-zA-Z]+")
                val matcher: Matcher = pattern.matcher(it)
                if (matcher.find()) matcher.group() else it
            }
        } else {
            // An empty locale is passed when no language was asked for.
            locale = ""
        }

        return metaData.list(epgTypeName, locale)
    }

    fun metadataListFromId(contentId: String): Response {
        return metaData.listFromId(contentId)
    }

    fun epgMD5(epgType: EpgType): Response {
        return metaData.epgMD5(epgType)
    }

    fun smsPurchase(contentId: String, price: String, duration: String): Response {
        return sms.purchase(contentId, price, duration)
    }

    fun smsAvailable(contentId: String): Response {
        return sms.available(contentId)
    }

    fun smsRecentPurchase(): Response {
        return sms.recentPurchase()
    }

    // <editor-fold description="ARC - 歷史紀錄">

    fun arcLastProcess(contentId: String): Response = arc.lastProcess(contentId)

    fun arcRecent(): Response = arc.recent()

    /**
     * When no record id is given, id defaults to "-1".
     */
    fun arcRecord(
            type: ArcRecordType,
            contentId: String,
            offset: String,
            id: String = "-1"
    ): Response {
        return arc.record(type, contentId, offset, id)
    }

    // </editor-fold>

    // <editor-fold description="MSG - 訊息">

    fun messageOption(option: MessageOptions, msgId: String): Response {
        return msg.option(option, msgId)
    }

    fun messageList(msgType: MessageType, visibleType: VisibleType): Response {
        return msg.list(msgType, visibleType)
    }

    fun messageList(msgType: MessageType, visibleType: VisibleType, date: String): Response {
        return msg.list(msgType, visibleType, date)
    }

    // </editor-fold>

    //<editor-fold desc="INTERACTIVE API">

    /*
    * 喜好
    * */
    fun interact(pid: String, type: InteractOption = InteractOption.Total): Response =
        interact.interact(pid, type)

    /*
    * 新增留言
    * */
    fun commentAdd(
        pid: String,
        comment: String,
        parent: String = "-1",
        canComment: String = "1"
    ): Response =
        interact.add(pid, comment, parent, canComment)

    /*
    * 更新留言
    * */
    fun commentUpdate(
        id: String,
        pid: String,
        comment: String,
        parent: String = "-1",
        canComment: String = "1"
    ): Response = interact.update(id, pid, comment, parent, canComment)

    /*
    * 刪除留言
    * */
    fun commentDelete(id: String, pid: String): Response = interact.delete(id, pid)

    //</editor-fold>

    // <editor-fold description="BOOKMARK">

    /**
     * 取得用戶登入後，所有的我的最愛的內容
     *
     * @param withLocale 是否要附加語系
     */
    fun bookmarkList(withLocale: Boolean): Response {
        val locale: String

        if (withLocale) {
            val systemLocale: Locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]

            // 只取「語言_地區」部分
            locale = systemLocale.toString().toLowerCase().let {
                val pattern: Pattern = Pattern.compile("[a-zA-Z]+_[a-zA-Z]+")
                val matcher: Matcher = pattern.matcher(it)
                if (matcher.find()) matcher.group() else it
            }
        } else {
            locale = ""
        }

        return bookmark.list(locale)
    }

    /**
     * 根據節目單 ID 檢查此項目是否已被加入 "我的最愛"
     *
     * @param contentId 節目單 ID
     */
    fun bookmarkExist(contentId: String): Response {
        return bookmark.exist(contentId)
    }

    /**
     * 新增 "我的最愛"
     *
     * @param contentId 節目單 ID
     */
    fun bookmarkAdd(contentId: String): Response {
        return bookmark.add(contentId)
    }

    /**
     * 刪除 "我的最愛"
     *
     * @param contentId 節目單 ID
     */
    fun bookmarkRemove(contentId: String): Response {
        return bookmark.remove(contentId)
    }

    /**
     * 刪除該用戶的所有 "我的最愛"
     */
    fun bookmarkRemoveAll(): Response {
        return bookmark.removeAll()
    }

    // </editor-fold>

    // <editor-fold desc="E-Book">

    /**
     * 取得某一本電子書的最後一筆閱讀紀錄
     *
     * @param eBookId 電子書代號
     */
    fun ebookLastRecordPage(eBookId: String): Response {
        return eBook.lastRecordPage(eBookId)
    }

    /**
     * 記錄頁碼
     *
     * @param eBookId 電子書代號
     * @param url 網址
     * @param type 行為
     */
    fun ebookRecordPage(eBookId: String, url: String, type: String = "read"): Response {
        return eBook.recordPage(eBookId, url, type)
    }

    /**
     * 取得所有已被閱讀過的電子書列表
     */
    fun ebookHistoryList(): Response {
        return eBook.historyList()
    }

    /**
     * 透過所有已被閱讀過的電子書列表後，推薦與目前觀看類似的電子書
     *
     * @param eBookId 電子書代號
     */
    fun ebookSuggestionList(eBookId: String): Response {
        return eBook.suggestionList(eBookId)
    }

    /**
     * 檢查書本網址是否有效
     */
    fun ebookCheckURLStatus(eBookId: String): Response {
        return eBook.checkURLStatus(eBookId)
    }

    // </editor-fold>

    // <editor-fold description="BOOK">

    fun bookRecordPage(bookId: String, url: String, type: String = "read"): Response {
        return book.recordPage(bookId, url, type)
    }

    fun bookHistoryList(): Response {
        return book.historyList()
    }

    // </editor-fold>

    //region Helpers
    internal fun buildJsonString(jsonMap: HashMap<String, String>): String {
        // Every value is stored as a JSON string. Keys come out in HashMap iteration order, not in
        // insertion order.
        val obj = JSONObject()

        for (key in jsonMap.keys) {
            obj.put(key, jsonMap[key])
        }

        return obj.toString()
    }

    internal fun get(url: String): Response {
        DebugLog.i(tag, "GET: $Domain$url")

        // Errors from building the URL or opening the connection are not caught here, so they
        // reach the caller; reading the response is left to response().
        val conn = URL("$Domain$url").openConnection() as HttpURLConnection
        init(conn, "GET")
        val response = response(conn)

        // try login after SessionID expired
        if (response.statusCode == 401 &&
                response.errorBody.contains("Please Login again", true)) {
            login(uuid, authCode, deviceId)
        }

        return response
    }

    internal fun post(url: String, json: String): Response {
        DebugLog.i(tag, "POST url: $Domain$url")
        DebugLog.i(tag, "POST req: $json")

        val conn = URL("$Domain$url").openConnection() as HttpURLConnection
        // Only failures while sending the body are caught here. A SocketException or
        // SocketTimeoutException becomes status -1, an empty body and the exception message as the
        // error body, with success false.
        try {
            init(conn, "POST")
            postJson(conn, json)
        } catch (ex: SocketException) {
            return Response(-1, "", ex.message ?: "", false)
        } catch (ex: SocketTimeoutException) {
            return Response(-1, "", ex.message ?: "", false)
        }

        // The replay in post uses the same rule as in get: a 401 whose error body contains the
        // message triggers login, and the 401 is still returned.
        val response = response(conn)

        // try login after SessionID expired
        if (response.statusCode == 401 &&
                response.errorBody.contains("Please Login again", true)) {
            login(uuid, authCode, deviceId)
        }

        return response
    }

    internal fun checkURL(url: String): Response {
        DebugLog.i(tag, "GET: $url")

        // The url is used as given, without Domain, and no relogin is tried; the session cookie is
        // still attached by init.
        val conn = URL(url).openConnection() as HttpURLConnection
        init(conn, "GET")
        return response(conn)
    }

    private fun init(connection: HttpURLConnection, method: String) {
        // init only sets up the request and opens no socket; the connection is made once the
        // output stream or the response code is first used.
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        connection.addRequestProperty("Cookie", "JSESSIONID=$sessionID")
        // The limits are 5 seconds to connect and 10 seconds to read.
        connection.connectTimeout = 5 * 1000
        connection.readTimeout = 10 * 1000
    }

    private fun postJson(connection: HttpURLConnection, json: String) {
        connection.doOutput = true
        // use closes the writer and with it the output stream, which finishes the request body
        // before response() reads the reply.
        connection.outputStream.bufferedWriter().use { it.write(json) }
    }

    private fun response(connection: HttpURLConnection, retry: Boolean = true): Response {
        val sbResponse = StringBuilder()
        val sbError = StringBuilder()

        try {
            // Only status 200 counts as success. Any other status, including other 2xx codes, is
            // read from errorStream into the error body.
            if (connection.responseCode == 200) {
                var result: String?
                connection.inputStream.reader().buffered().use {
                    result = it.readLine()
                    while (result != null) {
                        // Each line gets "\n" appended, so a non-empty body always ends with a
                        // newline even if the server sent none.
                        sbResponse.append(result).append("\n")
                        result = it.readLine()
                    }
                    it.close()
                }
            }
            else {
                var result: String?
                connection.errorStream.reader().buffered().use {
                    result = it.readLine()
                    while (result != null) {
                        sbError.append(result).append("\n")
                        result = it.readLine()
                    }
                    it.close()
                }
            }

            return Response(connection.responseCode, sbResponse.toString(),
                    sbError.toString(), connection.responseCode == 200)
        } catch (ex: SocketException) {
            sbError.append(ex.message)
            return Response(-1, sbResponse.toString(), sbError.toString(), false)
        } catch (ex: Exception) {
            // Any other exception reads the same connection once more with retry set to false; the
            // recursive call starts with fresh builders. If that read also fails, the result is
            // status -1 with the second exception's message.
            val response: Response

            // retry once before reporting the error
            if (retry) {
                response = response(connection, false)
            } else {
                sbError.append(ex.message)
                response = Response(-1, sbResponse.toString(), sbError.toString(), false)
            }

            return response
        }
    }

    // 是否有支援的語系
    fun isLanguageSupport(locale: String): Boolean {
        // The check is an exact match against these lowercase "language_region" strings, the same
        // form that metadataList and bookmarkList produce. For example "zh_tw" returns true, while
        // "zh_TW" and "en" return false.
        val supportLanguage = arrayOf("zh_tw", "zh_cn", "en_us", "pt_pt", "es_es")

        return supportLanguage.contains(locale)
    }
    //endregion

    //region Exceptions
    class SessionExpiredException : Exception()
    //endregion
}
