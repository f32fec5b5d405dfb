/*
 * A service that hosts a socket server so that remote clients can control the app. Each incoming
 * message wrapped in angle brackets is handled in one of three ways: it becomes an injected key
 * press, it is answered with the current page, or it is rebroadcast as an Intent. When the service
 * is created it starts the shared Server with a listener that records the reachable IP and port.
 * On every new connection the listener replays the current page and all prepared data to the
 * clients. sendPage and sendData push "<page title:index>" and "<data ...>" messages to every
 * client, and bound components reach the service through the binder.
 */
package tw.org.pribeno.nclibrary.connector.service

import android.annotation.SuppressLint
import android.app.Instrumentation
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.IBinder
import android.view.KeyEvent
import java.net.InetAddress
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern
import kotlin.concurrent.thread
import tw.org.pribeno.nclibrary.connector.socket.Client
import tw.org.pribeno.nclibrary.connector.socket.Command
import tw.org.pribeno.nclibrary.connector.socket.HostControlActivity
import tw.org.pribeno.nclibrary.connector.socket.Server
import tw.org.pribeno.nclibrary.tool.DebugLog
import tw.org.pribeno.nclibrary.tool.NetworkHelper

@Suppress("MemberVisibilityCanPrivate", "unused")
class ServerHostService : Service() {
    companion object {
        /**
         * Package.toString() yields "package " followed by the package name, so this action string
         * carries that prefix, then "_" and the class name; it is the Intent action used for
         * forwarded commands.
         */
        val action = ServerHostService::class.java.`package`.toString() + "_" + ServerHostService::class.java.name
        const val Key_Message = "message"
    }

    val TAG = javaClass.simpleName
    private val server = Server.instance()
    /**
     * Last page sent by sendPage; it is replayed to each newly connected client.
     */
    private var page = Page.Index

    /**
     * host and port stay null until onInit runs.
     */
    var host: String? = null
    var port: Int? = null
    /**
     * Data that is replayed to clients connecting later, keyed by target. Putting the same target
     * again replaces the earlier entry. Every access locks on this map object.
     */
    private var preparedSyncData = HashMap<String, String>()

    override fun onBind(intent: Intent?): IBinder? {
        return ServerHostServiceBinder()
    }

    override fun onCreate() {
        server.initServer(object : Server.Listener {
            @SuppressLint("MissingPermission")
            override fun onInit(address: InetAddress, port: Int) {
                val wifiMgr = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiMgr.connectionInfo
                val ipAddress = wifiInfo?.ipAddress
                // A zero address means Wi-Fi reports no IPv4 address, so the fallback lookup is
                // used.
                if(ipAddress != null && ipAddress != 0) {
                    // WifiManager packs the IPv4 address with the first octet in the low byte,
                    // e.g. 0x0101A8C0 becomes 192.168.1.1.
                    host = String.format("%d.%d.%d.%d", ipAddress.and(0xff), ipAddress.shr(8).and(0xff),
                            ipAddress.shr(16).and(0xff), ipAddress.shr(24).and(0xff))
                }
                else { //無法由Wifi資訊取得IP時改由NetworkHelper取得
                    host = NetworkHelper.getIp()
                }

                this@ServerHostService.port = port
                DebugLog.d(TAG, "Server initialized.. Host: ${wifiInfo?.ssid ?: "undefined"}  IP: $host  Port: $port")
            }

            override fun failed() {
                DebugLog.d(TAG, "Server initialize failed.")
            }

            override fun onSocketConnect(client: Client, count: Int) {
                DebugLog.d(TAG, "Client connected: ${client.socket.remoteSocketAddress}")
                DebugLog.d(TAG, "Current connected clients count: $count")
                // sendPage joins its worker thread, so the page message goes out before any
                // prepared data. The sendData calls start threads without joining, so the order
                // among the data messages is not fixed.
                sendPage(page)
                synchronized(preparedSyncData) {
                    for((_, data) in preparedSyncData) sendData(data)
                }
            }

            override fun onSocketDisconnect(client: Client, count: Int) {
                DebugLog.d(TAG, "Client disconnected: ${client.socket.remoteSocketAddress}")
                DebugLog.d(TAG, "Current connected clients count: $count")
            }

            override fun onStop() {
                DebugLog.d(TAG, "Server Stopped.")
            }

            override fun onMessageReceived(client: Client, data: String) {
                DebugLog.d(TAG, "${client.socket.remoteSocketAddress}: $data")
                // While the app is in the background every message is dropped, page requests
                // included.
                if(!HostControlActivity.appForeground) {
                    DebugLog.d(TAG, "App is not foreground")
                    return
                }

                val receiver = KeyAdapter(data)
                // process() returns false whenever no key was injected. complexCommand then holds
                // the lowercased bracket text of an unrecognised command. A page request is
                // answered directly with the current page.
                if(!receiver.process()) {
                    if(receiver.complexCommand == Command.page.command) sendPage(page)
                    else { //其他指令以廣播送出
                        sendBroadcast(Intent(action).apply {
                            putExtra(Key_Message, receiver.complexCommand)
                        })
                    }
                }
            }

        }).listen()
    }

    inner class ServerHostServiceBinder: Binder() {
        val service = this@ServerHostService
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping runs on its own thread so socket shutdown does not block the main thread after
        // onDestroy returns.
        thread {
            server.stop()
        }
    }

    @Suppress("unused")
    fun sendPage(page: Page) {
        // The broadcast runs on a worker thread, but join() blocks the caller until it is done.
        // The page field is updated inside that thread before the message is built.
        thread {
            this.page = page
            // For example, Page.VodPlayer produces "<page 影片播放器:21>".
            val message = "<page ${page.title}:${page.index}>"
            DebugLog.i(TAG, "currentPage = ${page.title}:${page.index}  message: $message")
            server.broadcast(message)
        }.join()
    }

    @Suppress("MemberVisibilityCanPrivate")
    fun sendData(data: String, appendToPrepared: Boolean = false, target: String = "") {
        thread {
            // apply returns the same map, so the assignment keeps the object that the synchronized
            // blocks lock on.
            if(appendToPrepared) synchronized(preparedSyncData) { preparedSyncData = preparedSyncData.apply { put(target, data) } }
            val message = "<data $data>"
            DebugLog.i(TAG, "sendData = $message")
            server.broadcast(message)
        }
    }

    @Suppress("unused")
    fun clearPreparedData() { synchronized(preparedSyncData) { preparedSyncData.clear() } }

    /**
     * Parses one raw client message and, for a known key command, injects the matching key event.
     */
    inner class KeyAdapter(private val command: String) {
        private val TAG = javaClass.simpleName
        /**
         * The greedy group spans from the first "<" to the last ">", so "<up>" gives "up" and
         * "<a><b>" gives "a><b".
         */
        private val pattern = Pattern.compile("<(.+)>")
        var complexCommand = ""

        fun process(): Boolean {
            val matcher = pattern.matcher(command)
            if(matcher.find()) {
                // The command is lowercased with the default locale before it is compared with the
                // Command values.
                val cmd = matcher.group(1)!!.lowercase(Locale.getDefault())
                val keyCode: Int
                when {
                    cmd == Command.left.command -> {
                        keyCode = KeyEvent.KEYCODE_DPAD_LEFT
                        DebugLog.i(TAG, "Left")
                    }
                    cmd == Command.up.command -> {
                        keyCode = KeyEvent.KEYCODE_DPAD_UP
                        DebugLog.i(TAG, "Up")
                    }
                    cmd == Command.right.command -> {
                        keyCode = KeyEvent.KEYCODE_DPAD_RIGHT
                        DebugLog.i(TAG, "Right")
                    }
                    cmd == Command.down.command -> {
                        keyCode = KeyEvent.KEYCODE_DPAD_DOWN
                        DebugLog.i(TAG, "Down")
                    }
                    cmd == Command.enter.command -> {
                        keyCode = KeyEvent.KEYCODE_DPAD_CENTER
                        DebugLog.i(TAG, "Enter(DPad Center)")
                    }
                    cmd == Command.back.command -> {
                        keyCode = KeyEvent.KEYCODE_BACK
                        DebugLog.i(TAG, "Back")
                    }
                    cmd == Command.menu.command -> {
                        keyCode = KeyEvent.KEYCODE_MENU
                        DebugLog.i(TAG, "Menu")
                    }
                    cmd == Command.volUp.command -> {
                        keyCode = KeyEvent.KEYCODE_VOLUME_UP
                        DebugLog.i(TAG, "VolumeUp")
                    }
                    cmd == Command.volDown.command -> {
                        keyCode = KeyEvent.KEYCODE_VOLUME_DOWN
                        DebugLog.i(TAG, "VolumeDown")
                    }
                    cmd == Command.k_0.command -> {
                        keyCode = KeyEvent.KEYCODE_0
                        DebugLog.i(TAG, "0")
                    }
                    cmd == Command.k_1.command -> {
                        keyCode = KeyEvent.KEYCODE_1
                        DebugLog.i(TAG, "1")
                    }
                    cmd == Command.k_2.command -> {
                        keyCode = KeyEvent.KEYCODE_2
                        DebugLog.i(TAG, "2")
                    }
                    cmd == Command.k_3.command -> {
                        keyCode = KeyEvent.KEYCODE_3
                        DebugLog.i(TAG, "3")
                    }
                    cmd == Command.k_4.command -> {
                        keyCode = KeyEvent.KEYCODE_4
                        DebugLog.i(TAG, "4")
                    }
                    cmd == Command.k_5.command -> {
                        keyCode = KeyEvent.KEYCODE_5
                        DebugLog.i(TAG, "5")
                    }
                    cmd == Command.k_6.command -> {
                        keyCode = KeyEvent.KEYCODE_6
                        DebugLog.i(TAG, "6")
                    }
                    cmd == Command.k_7.command -> {
                        keyCode = KeyEvent.KEYCODE_7
                        DebugLog.i(TAG, "7")
                    }
                    cmd == Command.k_8.command -> {
                        keyCode = KeyEvent.KEYCODE_8
                        DebugLog.i(TAG, "8")
                    }
                    cmd == Command.k_9.command -> {
                        keyCode = KeyEvent.KEYCODE_9
                        DebugLog.i(TAG, "9")
                    }
                    else -> {
                        // Zero marks "no key to inject"; the text is kept for the caller to
                        // forward instead.
                        keyCode = 0
                        complexCommand = cmd
                    }
                }

                try {
                    // Foreground state is checked again here because it may have changed since the
                    // message arrived.
                    if(keyCode != 0 && HostControlActivity.appForeground) {
                        // The call sends a down event and then an up event for the key, and waits
                        // until both are handled.
                        Instrumentation().sendKeyDownUpSync(keyCode)
                        return true
                    }
                } catch (ex: SecurityException) {
                    // Injecting into a window of another app throws SecurityException. The
                    // exception is logged and the method falls through to return false.
                    ex.printStackTrace()
                }
            }
            return false
        }
    }

    @Suppress("EnumEntryName", "unused")
    enum class Page(val title: String, val index: Int) {
        Index("首頁", 0),
        EpgList("清單", 1),
        EpgListSearch("搜尋", 2),
        EBookIntro("電子書簡介", 10),
        EBookReader("電子書閱讀器", 11),
        VodIntro("影片簡介", 20),
        VodPlayer("影片播放器", 21),
        VLibraryBookList("虛擬圖書館", 30),
        VLibraryBookIntro("圖書介紹", 31),
        VLibraryBookReader("圖書試閱", 32)
    }
}
