/*
 * Runs the box's single activity: it logs the device in to the cloud server on a background
 * thread, then shows pages as fragments in one container and tells connected phones or tablets
 * which page is up through a bound socket service. Pages pushed with changeFragment(…, true) are
 * tracked in pageList and pageCount alongside the fragment back stack, and onBackPressed pops both
 * together, so stacked pages must go through changeFragment. Remote commands arrive in
 * complexControl, which either jumps home and runs a Home menu action or hands the raw command to
 * the visible fragment. A one-second timer blinks the clock, and onDestroy stops it, unbinds the
 * service and releases DataManager.
 */
package tw.org.pribeno.nclibrary

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

import org.json.JSONObject

import tw.org.pribeno.nclibrary.apis.APIHelper
import tw.org.pribeno.nclibrary.connector.service.ServerHostService
import tw.org.pribeno.nclibrary.connector.socket.Command
import tw.org.pribeno.nclibrary.connector.socket.HostControlActivity
import tw.org.pribeno.nclibrary.custom.dialog.ConfirmDialog
import tw.org.pribeno.nclibrary.custom.dialog.MessageDialog
import tw.org.pribeno.nclibrary.custom.dialog.TutorialRemoteDialog
import tw.org.pribeno.nclibrary.data.DataManager
import tw.org.pribeno.nclibrary.fragments.MainBaseFragment
import tw.org.pribeno.nclibrary.fragments.ebook.EBookReader
import tw.org.pribeno.nclibrary.fragments.ebook.EbookIntro
import tw.org.pribeno.nclibrary.fragments.epglist.BookRecommendList
import tw.org.pribeno.nclibrary.fragments.epglist.EpgList
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListFavorite
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListHistory
import tw.org.pribeno.nclibrary.fragments.epglist.EpgListSearch
import tw.org.pribeno.nclibrary.fragments.home.Home
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookIntro
import tw.org.pribeno.nclibrary.fragments.vlibrary.BookReader
import tw.org.pribeno.nclibrary.fragments.vod.VodIntro
import tw.org.pribeno.nclibrary.fragments.vod.VodPlayer
import tw.org.pribeno.nclibrary.fragments.vod.drm.DRMClient
import tw.org.pribeno.nclibrary.tool.BoxDeviceInfo
import tw.org.pribeno.nclibrary.tool.DebugLog
import tw.org.pribeno.nclibrary.tool.Encoder
import tw.org.pribeno.nclibrary.tool.NetworkHelper

/**
 * Implements the IMain navigation hooks that remote commands call, and the complexControl entry
 * point from HostControlActivity.
 */
class Main : HostControlActivity(), IMain {
    /**
     * Set only once the bound service connects; until then it is null, so page notices and data
     * sends are skipped and the tutorial dialog cannot open.
     */
    var serverService: ServerHostService? = null
    /**
     * The tutorial and exit-confirm dialogs are stored here, each dismissing the previous one
     * first; the login error dialog is not kept in this field.
     */
    var dialog: Dialog? = null

    /**
     * 現在的頁數，用來控制返回鍵使用
     *
     */
    private var pageCount: Int = 0
    /**
     * 是否正在顯示虛擬遙控器教學視窗
     *
     */
    private var showingTutorialRemoteDialog: Boolean = false

    /**
     * 時間顯示元件的閃爍動畫狀態值
     *
     */
    internal var timeBling: Boolean = false
    /**
     * 時間顯示元件的更新定時器
     *
     */
    private var timeUpdater: Timer? = null
    /**
     * 聯繫雲端伺服器時，失敗重試的次數
     *
     */
    private var tryCount: Int = 0
    /**
     * 使用預設方法取得 Mac 位址
     *
     */
    internal val mac: String by lazy {
        // Read lazily on first use, which happens inside the login thread, so any exception thrown
        // here lands in login's outer catch with the MAC-address reason.
        NetworkHelper.getMacAddress(this)
    }

    /**
     * 對 Mac 位址做 MD5 加密，快取 md5 後的結果，避免多次重複處理加密
     *
     */
    internal val macWithMd5: String by lazy {
        // The hash is the uuid for every login and registration call and for the DRM client, while
        // the raw mac is sent as the device id.
        Encoder.md5(mac)
    }
    /**
     * 當前的 Fragment 清單
     *
     */
    internal val pageList = ArrayList<MainBaseFragment>()
    /**
     * 主 Fragment，登入成功後顯示的首頁
     *
     */
    internal val fragMain = Home.instance()
    /**
     * 時間顯示的無閃爍動畫格式化器
     *
     */
    internal val timeDf = SimpleDateFormat("HH：mm", Locale.getDefault())
    /**
     * 時間顯示的閃爍動畫格式化器
     *
     */
    internal val timeBlingDf = SimpleDateFormat("HH　mm", Locale.getDefault())
    /**
     * 快取機上盒的裝置資訊
     *
     */
    internal var stbDeviceInfo: JSONObject = JSONObject()
    /**
     * 服務通訊連接
     *
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Keeps the service reference that page notices, sendData and the tutorial dialog
            // read.
            serverService = (service as ServerHostService.ServerHostServiceBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            DebugLog.d(TAG, "socket server service has disconnected")
        }
    }

    /**
     * Actions for the four Home menu buttons; they do nothing until assigned, and the
     * remote-command handlers run them right after backHome.
     */
    var menuClassVodPerform = {}
    var menuNormalVodPerform = {}
    var menuEBookPerform = {}
    var menuRecommendBookPerform = {}


    override fun attachBaseContext(newBase: Context?) {
        // Wrapping lets ViewPump intercept view inflation for this activity; a null base context
        // throws here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pages keep their program or menu in fields only, so a recreated box starts again from
        // login and Home instead of restoring them.
        super.onCreate(null)
        setContentView(R.layout.activity_main)

        // 設定螢幕常亮，避免待機狀態
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Fabric.with(this, Crashlytics())
        // 啟動時間顯示更新定時器
        timeUpdater = Timer()
        // Fires at once and then every 1000 ms on the timer's own thread, so the update is posted
        // to the UI thread, the only place timeBling and the two date formats are touched.
        timeUpdater?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    findViewById<TextView>(R.id.time)?.let {
                        // 時間顯示元件可能不存在，僅在找到時更新
                        it.text = if (!timeBling) timeDf.format(Date()) else timeBlingDf.format(Date())
                    }
                    timeBling = !timeBling
                }
            }
        }, 0, 1000)

        // 綁定伺服器服務，運作資料傳輸通訊
        bindService(Intent(applicationContext, ServerHostService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)

        // Device info is read before login() starts its thread, so the login description sees the
        // filled JSON rather than the empty default.
        BoxDeviceInfo().let {
            it.show()
            stbDeviceInfo = it.getSTBInfoJson()
        }
        login()
    }

    /**
     * 顯示教學頁面，此時會先顯示虛擬遙控器的說明
     *
     */
    fun showTutorialRemoteDialog(afterAction: () -> Unit = {}) {
        // A missing IP or unbound service makes the !! throw; the catch only prints it, so no
        // tutorial appears and afterAction never runs.
        try {
            dialog?.dismiss()
            // The box's IP and the socket service's port are passed to the dialog.
            val host = NetworkHelper.getIp()
            val port = serverService!!.port!!
            dialog = TutorialRemoteDialog(this)
                    .host(host)
                    .port(port)
                    .onShowListener {
                        // 設定顯示教學頁面的狀態
                        showingTutorialRemoteDialog = true
                        // The flag set above is what lets scanFinish close this dialog and no
                        // other.
                        val mainContainer: FrameLayout = findViewById(R.id.mainContainer)
                        mainContainer.visibility = View.INVISIBLE
                    }
                    .onDismissListener {
                        // 設定不顯示教學頁面的狀態
                        showingTutorialRemoteDialog = false
                        val mainContainer: FrameLayout = findViewById(R.id.mainContainer)
                        mainContainer.visibility = View.VISIBLE
                        // afterAction runs only once the dialog is dismissed, after the page
                        // container is visible again.
                        afterAction()
                    }
                    .show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * 向雲端伺服器註冊或登入
     *
     */
    private fun login() {
        // Network calls run off the UI thread; every UI change is posted back with runOnUiThread.
        thread {
            try {
                val authCode = "guest"
                val stbBrand = Build.MANUFACTURER
                val stbDevice = Build.MODEL
                // An empty or brand-less stbDeviceInfo falls back to manufacturer and model, e.g.
                // brandA:model1; otherwise the whole JSON is sent as the description.
                var stbDescription: String = if (stbDeviceInfo.isNull("brand")) {
                    "$stbBrand:$stbDevice"
                } else {
                    stbDeviceInfo.toString()
                }

                Log.i(TAG, "STB Info: $stbDeviceInfo")

                // tryLogin may register the user and device and log in again within this one call,
                // so true means the box ended up logged in.
                if (tryLogin(macWithMd5, authCode, mac, stbDescription)) {
                    // The DRM client logs in with the same hashed MAC and auth code before any
                    // page is shown.
                    DRMClient.instance().init(macWithMd5, authCode).login(null)
                    runOnUiThread {
                        // Home is shown by replace, not push, so pageCount stays 0 and Home is
                        // added to pageList by hand as the bottom entry at index 0.
                        changeFragment(fragMain)
                        pageList.add(fragMain)
                    }
                } else {
                    // 取得失敗訊息字串，作為後面機上盒顯示使用
                    runOnUiThread {
                        // Combines a generic failure line with the login-rejected reason;
                        // dismissing the dialog finishes the activity.
                        val message = StringBuilder()
                        message.append(getString(R.string.message_connect_failed))
                        message.append("\n")
                        message.append(getString(R.string.message_connect_reason))
                        try {
                            MessageDialog(this)
                                    .setMessage(message.toString())
                                    .onDismissListener {
                                        this.finish()
                                    }
                                    .show()
                        }catch (ex: WindowManager.BadTokenException){
                            ex.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception in the block, including one from reading the MAC, ends here and
                // shows the MAC-address reason instead.
                runOnUiThread {
                    // 取得失敗訊息字串，作為後面機上盒顯示使用
                    val message = StringBuilder()
                    message.append(getString(R.string.message_connect_failed))
                    message.append("\n")
                    message.append(getString(R.string.message_connect_reason_mac_address_null))
                    try {
                        MessageDialog(this)
                                .setMessage(message.toString())
                                .onDismissListener {
                                    this.finish()
                                }
                                .show()
                    }catch (ex: WindowManager.BadTokenException){
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * 處理至雲端伺服器登入的動作
     *
     * @param uuid 產生憑證的使用者識別碼
     * @param authCode 產生憑證的驗證碼
     * @param deviceId 發送裝置的識別碼
     * @param description 裝置的描述資訊
     * @return 登入成功與否的結果
     */
    internal fun tryLogin(uuid: String, authCode: String, deviceId: String, description: String): Boolean {
        // The request is sent before the retry check, so every call, even one that then returns
        // false, costs one login request.
        val response = APIHelper.instance().login(uuid, authCode, deviceId)
        // tryCount starts at 0 and is never reset: the first two calls may succeed, and the third
        // returns false even on a successful response, which caps the register-and-retry
        // recursion. E.g. call 1 gets 401 User Not Found, registers, and call 2 succeeds.
        if (tryCount++ >= 2) return false
        if (response.success) return true

        // Only a 401 whose body holds one of these texts leads to registration; matching ignores
        // case, and any other status or text is logged and fails.
        if (response.statusCode == 401) {
            if (response.errorBody.contains("User Not Found", true))
                // New users are signed up with fixed gender and zip code values, then their device
                // is added and login retried.
                return registerUser(uuid, authCode, deviceId, "male", "300", description)
            if (response.errorBody.contains("User Device Not Found", true))
                return registerDevice(uuid, authCode, deviceId, description)
        }
        DebugLog.i(TAG, "try times: $tryCount - errCode: ${response.statusCode} -- errorMsg: ${response.errorBody}")
        return false
    }

    /**
     * 向雲端伺服器註冊使用者資訊
     *
     * @param uuid 裝置的序號
     * @param authCode 註冊或登入所需的驗證碼
     * @param deviceId 裝置的識別碼
     * @param gender 使用者的性別
     * @param zipCode 使用者的郵遞區號
     * @param description 裝置的描述資訊
     */
    private fun registerUser(uuid: String, authCode: String, deviceId: String, gender: String, zipCode: String, description: String): Boolean {
        // Success continues into registerDevice, which ends in another tryLogin, so the result is
        // the final login outcome.
        val response = APIHelper.instance().signUp(uuid, authCode, gender, zipCode)
        if (response.success) {
            return registerDevice(uuid, authCode, deviceId, description)
        }
        return false
    }

    /**
     * 註冊裝置資訊，成功後再次嘗試登入
     *
     * @param uuid 註冊或登入所需的使用者識別碼
     * @param authCode 註冊或登入所需的驗證碼
     * @param deviceId 裝置的識別碼
     * @param description 裝置的描述資訊
     */
    private fun registerDevice(uuid: String, authCode: String, deviceId: String, description: String): Boolean {
        // A successful add leads back into tryLogin, whose tryCount check stops the loop.
        val response = APIHelper.instance().addDevice(uuid, authCode, deviceId, description)
        if (response.success) {
            return tryLogin(uuid, authCode, deviceId, description)
        }
        return false
    }

    /**
     * 切換顯示中的 Fragment，可選擇是否加入回退堆疊。
     *
     * @param fragment 要顯示的 Fragment
     * @param addStack 是否要加入回退堆疊
     * @param sharedElements 轉換動畫的 view，以 transitionName 為索引
     */
    fun changeFragment(fragment: MainBaseFragment, addStack: Boolean = false, sharedElements: HashMap<String, View>? = null) {
        // Any open dialog is closed on every page change.
        dialog?.dismiss()
        supportFragmentManager.beginTransaction().let {
            // The page leaving view saves its state and is hidden; currentFrag is null only before
            // the first change.
            currentFrag?.let { frag ->
                frag.save()
                it.hide(frag)
            }
            if (addStack) {
                // add keeps the old page in the container under the new one so Back can show it
                // again; replace removes whatever the container holds, which is how Home is shown.
                it.add(R.id.mainContainer, fragment, TAG_CURRENT_FRAGMENT)
            } else {
                it.replace(R.id.mainContainer, fragment, TAG_CURRENT_FRAGMENT)
            }
            if (sharedElements != null) {
                // Each map entry pairs a transitionName key with its view for the shared
                // transition.
                for ((k, v) in sharedElements) {
                    it.addSharedElement(v, k)
                }
            }
            if (addStack) {
                // The time suffix gives each back-stack entry a distinct name, even for the same
                // class.
                it.addToBackStack(fragment.javaClass.simpleName + " " + System.currentTimeMillis())
                // pageList and pageCount grow only with stacked pages, keeping pageList[pageCount]
                // the top page once Home sits at index 0; e.g. Home then EpgList gives size 2 and
                // count 1.
                pageList.add(fragment)
                pageCount++
            }
            // AllowingStateLoss keeps a change that arrives after the state is saved, such as one
            // from a remote command, from throwing.
            it.commitAllowingStateLoss()
        }
        currentFrag = fragment
        // Phones or tablets are told of the new page after currentFrag is updated.
        sendFragmentPage(fragment)
    }

    /**
     * The page last shown by changeFragment or re-shown by onBackPressed.
     */
    private var currentFrag: MainBaseFragment? = null
    /**
     * 通知手機或平板目前顯示的頁面
     *
     * @param fragment 要通知的 Fragment
     */
    private fun sendFragmentPage(fragment: MainBaseFragment) {
        // Data prepared for the previous page is dropped before the new page is announced.
        serverService?.clearPreparedData()

        // Matching is by simple class name; all three EPG list pages report the same EpgList page,
        // and any unlisted class reports Index.
        when (fragment.javaClass.simpleName) {
            Home::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.Index)
            EpgList::class.java.simpleName, EpgListFavorite::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.EpgList)
            EpgListHistory::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.EpgList)
            EpgListSearch::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.EpgListSearch)
            EbookIntro::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.EBookIntro)
            EBookReader::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.EBookReader)
            VodIntro::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.VodIntro)
            VodPlayer::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.VodPlayer)
            BookRecommendList::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.VLibraryBookList)
            BookIntro::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.VLibraryBookIntro)
            BookReader::class.java.simpleName -> serverService?.sendPage(ServerHostService.Page.VLibraryBookReader)
            else -> serverService?.sendPage(ServerHostService.Page.Index)
        }
    }
    /**
     * 發送控制訊息到平板
     *
     * @param data 控制訊息
     * @param appendToPrepared 是否加入預備資料
     * @param target 傳送對象
     */
    fun sendData(data: String, appendToPrepared: Boolean = false, target: String = "") {
        // Skipped while the service is unbound; arguments are passed on unchanged.
        serverService?.sendData(data, appendToPrepared, target)
    }

    /**
     * 轉交機上盒的按鍵資訊至 Fragment
     *
     * @param event 機上盒按鍵資訊
     * @return 事件是否已消化
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        (supportFragmentManager.findFragmentByTag(TAG_CURRENT_FRAGMENT) as? MainBaseFragment)?.dispatchKeyEvent(event)
        // The fragment sees every key first but its result is ignored, so the activity still
        // handles the key too, and Back reaches onBackPressed.
        return super.dispatchKeyEvent(event)
    }

    /**
     * 轉發平板傳來的數位按鍵控制命令至 Fragment
     *
     * @param controlEvents 控制命令
     */
    override fun complexControl(controlEvents: String) {
        // Navigation is posted to the UI thread, while the fragment call below runs on the
        // caller's thread; called from a background thread, the fragment gets the command before
        // any navigation runs.
        runOnUiThread {
            when (controlEvents) {
                // Commands not listed leave the page as is and are only passed to the fragment.
                Command.scanFinish.command -> scanFinish()

                Command.showClassVod.command -> classVideo()
                Command.showNormalVod.command -> normalVideo()
                Command.showEBook.command -> eBook()
                Command.showVLibrary.command -> bookRecommend()

                Command.backHome.command -> backHome()
                Command.showMyFavorite.command -> myFavorite()
                Command.showHistory.command -> history()
                Command.showSearch.command -> search()
                Command.showRemoteControl.command -> remoteControl()
                Command.showSetting.command -> setting()
            }
        }
        (supportFragmentManager.findFragmentByTag(TAG_CURRENT_FRAGMENT) as? MainBaseFragment)?.complexControl(controlEvents)
    }

    /**
     * 轉發機上盒的返回鍵通知至 Fragment，若 Fragment 並未消化，則由自身控制跳轉與是否退關動作
     *
     */
    override fun onBackPressed() {
        // Stays true unless the current fragment reports it handled Back itself.
        var ownProcess = true
        supportFragmentManager.findFragmentByTag(TAG_CURRENT_FRAGMENT)?.let {
            if (it is MainBaseFragment) {
                ownProcess = !it.onBackPressed()
            }
        }
        if (ownProcess) {
            // pageCount counts pages stacked above Home. Example: Home, EpgList, VodIntro gives
            // count 2; Back removes VodIntro at index 2, count becomes 1, and EpgList is shown
            // again and restored.
            if (pageCount > 0) {
                pageList.removeAt(pageCount)
                pageCount--
                supportFragmentManager.popBackStack()

                // popBackStack only schedules the pop, so the previous page is shown with its own
                // transaction and restored here.
                if (pageCount < pageList.size) {
                    val preFragment = pageList[pageCount]
                    currentFrag = preFragment
                    currentFrag?.let {
                        supportFragmentManager.beginTransaction().show(it).commitAllowingStateLoss()
                        it.restore()
                    }
                    sendFragmentPage(preFragment)
                }
            } else {
                // On Home, Back asks for confirmation; only confirming passes Back to the default
                // handling, which leaves the activity.
                try {
                    dialog?.dismiss()
                    dialog = ConfirmDialog(this)
                            .setMessage(getString(R.string.message_exit_confirm))
                            .onConfirm {
                                super.onBackPressed()
                            }
                            .show()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 停止時間顯示更新定時器並清除排程
        timeUpdater?.cancel()
        timeUpdater?.purge()
        // 解除服務綁定
        unbindService(serviceConnection)
        // Shared data held by DataManager is released last, after the timer stops and the service
        // is unbound.
        DataManager.release()
    }

    /**
     * 收到平板的掃描成功資訊，立即關閉虛擬遙控器教學視窗
     *
     */
    private fun scanFinish() {
        // Only the tutorial dialog is closed; any other dialog stays open.
        if (showingTutorialRemoteDialog)
            dialog?.dismiss()
    }

    /**
     * 清除 Fragment 回退堆疊，回到首頁
     *
     */
    override fun backHome() {
        dialog?.dismiss()
        // Each pass pops one stacked page through onBackPressed, so each page's own back handling
        // runs on the way down to Home.
        while (pageCount > 0) {
            onBackPressed()
        }
    }

    /**
     * 清除回退堆疊後，觸發課程影片按鈕讓首頁執行動作
     *
     */
    override fun classVideo() {
        backHome()
        // The Home menu action runs after the stack is cleared, so it acts from Home.
        menuClassVodPerform()
    }

    /**
     * 清除回退堆疊後，觸發一般影片按鈕讓首頁執行動作
     *
     */
    override fun normalVideo() {
        backHome()
        menuNormalVodPerform()
    }

    /**
     * 清除回退堆疊後，觸發電子書按鈕讓首頁執行動作
     *
     */
    override fun eBook() {
        backHome()
        menuEBookPerform()
    }

    /**
     * 清除回退堆疊後，觸發推薦書籍按鈕讓首頁執行動作
     *
     */
    override fun bookRecommend() {
        backHome()
        menuRecommendBookPerform()
    }

    /**
     * 清除回退堆疊後，開啟我的最愛節目列表
     *
     */
    override fun myFavorite() {
        backHome()
        // Pushed with addStack so Back from it returns to Home.
        changeFragment(EpgListFavorite.instance(), true)
    }

    /**
     * 清除回退堆疊後，開啟歷史收視節目列表
     *
     */
    override fun history() {
        backHome()
        changeFragment(EpgListHistory.instance(), true)
    }

    /**
     * 清除回退堆疊後，開啟節目搜尋列表
     *
     */
    override fun search() {
        backHome()
        changeFragment(EpgListSearch.instance(), true)
    }

    override fun remoteControl() {
        // Remote control and settings both open the same tutorial dialog.
        showTutorialRemoteDialog()
    }

    override fun setting() {
        showTutorialRemoteDialog()
    }

    companion object {
        /**
         * 用來當主要容器 Fragment 的 tag
         *
         */
        private const val TAG_CURRENT_FRAGMENT = "currentFragment"
    }
}
