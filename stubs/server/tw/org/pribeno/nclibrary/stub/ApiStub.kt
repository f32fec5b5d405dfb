// Stand-in for the library's cloud REST API, its billing (/sms) and its DRM login, on this
// machine: a small HTTP server of our own that serves the endpoints the app's jobs call, from the
// catalogue in stubs/server/catalogue.json, with a plain one-colour placeholder for each poster, QR
// and slide image. Users, devices, sessions, favourites, likes, comments
// and read and play records are kept in memory. Billing answers unpaid for priced items and
// refuses every purchase; only a test's own markPaid() makes an item paid. The DRM login always
// refuses.
package tw.org.pribeno.nclibrary.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO

import org.json.JSONArray
import org.json.JSONObject

class ApiStub(catalogueFile: File, port: Int = 0) {

    private class User(val authCode: String) {
        val devices = mutableSetOf<String>()
        val favourites = mutableListOf<String>()
        val paid = mutableSetOf<String>()
        val plays = mutableListOf<JSONObject>()
        val eBookPages = linkedMapOf<String, String>()
        val bookPages = linkedMapOf<String, String>()
    }

    private val catalogue = JSONObject(catalogueFile.readText())
    private val programs = catalogue.getJSONObject("programs")
    private val books = catalogue.getJSONObject("books")
    private val lists = catalogue.getJSONObject("lists")

    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, User>()
    private val likes = mutableMapOf<String, MutableSet<User>>()
    private val comments = mutableListOf<JSONObject>()
    private var nextId = 1

    private var server: HttpServer? = null

    /**
     * Every request's path, in order.
     */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    var port = port
        private set
    val apiUrl: String get() = "http://127.0.0.1:$port/rest"
    val drmUrl: String get() = "http://127.0.0.1:$port/drm/login"

    /**
     * Starts serving, after a stop on the same port and with the same state.
     */
    fun start(): ApiStub = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> synchronized(this@ApiStub) { handle(exchange) } }
            start()
        }
        port = server!!.address.port
    }

    fun stop() = server?.stop(0)

    /**
     * Billing stand-in: marks the item paid for every user. Only tests call it.
     */
    @Synchronized
    fun markPaid(pid: String) = users.values.forEach { it.paid.add(pid) }

    fun videoUrls(): List<String> = programs.keys().asSequence().filter { it.startsWith("1") }.map { url("video/$it.mp4") }.toList()

    /**
     * Makes every box a new one again, as if the service had never seen it.
     */
    @Synchronized
    fun forgetUsers() {
        users.clear()
        sessions.clear()
    }

    private fun url(path: String) = "http://127.0.0.1:$port/$path"

    private class Reply(val code: Int, val body: String, val bytes: ByteArray = body.toByteArray(),
                        val type: String = if (body.startsWith("<")) "text/html; charset=utf-8" else "application/json; charset=utf-8")

    private fun ok(json: Any) = Reply(200, json.toString())

    private fun fail(code: Int, error: String) = Reply(code, JSONObject().put("error", error).toString())

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path)
        val body = exchange.requestBody.bufferedReader().readText()
        val reply = try {
            when {
                path.startsWith("/rest/") -> rest(path.removePrefix("/rest"), if (body.isEmpty()) JSONObject() else JSONObject(body))
                path == "/drm/login" -> fail(403, "DRM login refused")
                path.startsWith("/ebook/") || path.startsWith("/book/") -> page(path)
                path.startsWith("/poster/") || path.startsWith("/qr/") || path.startsWith("/slides/") -> image(path)
                else -> fail(404, "Not Found")
            }
        } catch (ex: Exception) {
            fail(400, ex.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    /**
     * The e-book and trial-reading pages; an e-book has an index_7 page only when the catalogue
     * says so.
     */
    private fun page(path: String): Reply {
        val parts = path.split("/")
        val item = if (parts[1] == "ebook") programs.optJSONObject(parts[2]) else books.optJSONObject(parts[2])
        if (item == null || (parts[3] == "index_7.html" && !item.optBoolean("index7"))) return fail(404, "Not Found")
        return Reply(200, "<html><body><h1>${item.getString("title")}</h1><p>${item.optString("synopsis")}</p></body></html>")
    }

    /**
     * A poster-sized image of one solid colour, which its path chooses, so that items differ.
     */
    private fun image(path: String): Reply {
        val format = if (path.endsWith(".jpg")) "jpeg" else "png"
        val image = BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            color = Color.getHSBColor((path.hashCode() * 0.618034).mod(1.0).toFloat(), 0.6f, 0.8f)
            fillRect(0, 0, image.width, image.height)
        }
        return Reply(200, "", ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray(), "image/$format")
    }

    private fun rest(path: String, request: JSONObject): Reply {
        when (path) {
            "/isaa/login" -> {
                val user = users[request.getString("uuid")]
                        ?: return fail(401, "User Not Found")
                if (user.authCode != request.getString("authcode")) return fail(401, "Wrong Auth Code")
                if (request.getString("deviceid") !in user.devices) return fail(401, "User Device Not Found")
                val sessionId = UUID.randomUUID().toString()
                sessions[sessionId] = user
                return ok(JSONObject().put("sessionid", sessionId))
            }
            "/isaa/userdata/insert" -> {
                val uuid = request.getString("uUid")
                if (uuid in users) return fail(409, "User Exists")
                users[uuid] = User(request.getString("authCode"))
                return ok(JSONObject().put("Result", "1"))
            }
            "/isaa/userdevice/insert" -> {
                val user = users[request.getString("uUid")] ?: return fail(401, "User Not Found")
                if (user.authCode != request.getString("authCode")) return fail(401, "Wrong Auth Code")
                user.devices.add(request.getString("deviceid"))
                return ok(JSONObject().put("Result", "1"))
            }
        }
        val sessionId = request.optString("sessionid").ifEmpty { Regex("/sessionid/([^/]*)").find(path)?.groupValues?.get(1) ?: "" }
        val user = sessions[sessionId] ?: return fail(401, "Please Login again")
        val pid = request.optString("pid").ifEmpty { request.optString("contentid").ifEmpty { request.optString("ebookid") } }
        val segments = path.split("/")
        return when {
            path.startsWith("/metadata/epg/ppt/") -> ok(JSONObject().put("pptList", JSONObject().put("ppt", slides())))
            path.startsWith("/metadata/epg/ppt_mapping/") -> ok(JSONObject().put("pptMapping", JSONObject().put("mapping", catalogue.getJSONArray("slide_timings"))))
            path.startsWith("/metadata/epg/") -> list(path.removePrefix("/metadata/epg/").substringBefore("/sessionid/"))
            path == "/metadata/rcmdlist" || path == "/ebook/rcmdlist" -> ok(epg(catalogue.getJSONObject("related").optJSONArray(pid) ?: JSONArray()))
            path.startsWith("/msg/") -> ok(JSONObject().put("MessageList", JSONObject().put("message", catalogue.getJSONArray("news"))))
            path == "/interact" || path == "/interact/like" -> ok(interaction(user, pid))
            path == "/interact/like/update" -> { likes.getOrPut(pid) { mutableSetOf() }.add(user); ok(interaction(user, pid)) }
            path == "/interact/like/delete" -> { likes[pid]?.remove(user); ok(interaction(user, pid)) }
            path == "/interact/comment" -> {
                val list = comments.filter { it.getString("pid") == pid }
                ok(JSONObject().put("totalNumber", list.size).put("result", JSONArray(list)))
            }
            path == "/interact/comment/insert" -> {
                comments.add(JSONObject().put("id", (nextId++).toString()).put("pid", pid).put("parent", request.optString("parent"))
                        .put("uUID", sessionUuid(user)).put("comment", request.getString("comment")).put("can_comment", request.optString("can_comment"))
                        .put("date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())))
                ok(JSONObject().put("Result", "1"))
            }
            path.startsWith("/bookmark/exist/") -> ok(JSONObject().put("Result", if (segments[3] in user.favourites) "1" else "0"))
            path == "/bookmark/add" -> { if (pid !in user.favourites) user.favourites.add(pid); ok(JSONObject().put("Result", "1")) }
            path == "/bookmark/remove" -> { user.favourites.remove(pid); ok(JSONObject().put("Result2", "1")) }
            path == "/bookmark/removeAll" -> { user.favourites.clear(); ok(JSONObject().put("Result2", 1)) }
            path.startsWith("/bookmark/personalplaylist/") -> ok(epg(JSONArray(user.favourites)))
            path == "/sms" -> fail(402, "Purchase refused: billing is not available")
            path.startsWith("/sms/") -> {
                val item = programs.optJSONObject(segments[2]) ?: return fail(404, "No Such Content")
                val price = item.optString("price", "0")
                when {
                    item.has("permission") -> ok(JSONObject().put("permission", item.getInt("permission")))
                    price == "0" || segments[2] in user.paid -> ok(JSONObject().put("permission", 0))
                    else -> ok(JSONObject().put("permission", 1).put("price", price).put("duration", item.optString("duration_days")))
                }
            }
            // A play record opens with "play" and is closed by a "stop" that names its id.
            path == "/arc" && request.getString("type") == "play" -> {
                val record = JSONObject().put("id", (nextId++).toString()).put("contentid", pid).put("type", "play").put("offset", request.optInt("offset"))
                user.plays.add(record)
                ok(JSONObject().put("id", record.getString("id")))
            }
            path == "/arc" -> {
                val record = user.plays.firstOrNull { it.getString("id") == request.optString("id") && it.getString("contentid") == pid && it.getString("type") == "play" }
                        ?: return fail(404, "No Such Record")
                record.put("type", "stop").put("offset", request.optInt("offset"))
                ok(JSONObject().put("Result", "1"))
            }
            path.startsWith("/arc/sessionid/") -> {
                val played = user.plays.map { it.getString("contentid") }.distinct().mapNotNull { id ->
                    programs.optJSONObject(id)?.let { JSONObject().put("programId", id).put("programTitle", it.getString("title")).put("posterURL", url("poster/$id.png")) }
                }
                ok(JSONObject().put("PlayingRecordList", JSONObject().put("playingrecord", JSONArray(played))))
            }
            path.startsWith("/arc/") -> ok(JSONObject().put("offset", user.plays.lastOrNull { it.getString("contentid") == segments[2] && it.getString("type") == "stop" }?.getInt("offset") ?: 0))
            path == "/ebook" -> ok(JSONObject().put("page_url", user.eBookPages[pid] ?: ""))
            path == "/ebook/update" -> { user.eBookPages.remove(pid); user.eBookPages[pid] = request.getString("url"); ok(JSONObject().put("Result", "1")) }
            path == "/ebook/list" -> ok(readingRecords(user.eBookPages.keys, programs))
            path == "/book/update" -> { val id = request.getString("bookid"); user.bookPages.remove(id); user.bookPages[id] = request.getString("url"); ok(JSONObject().put("Result", "1")) }
            path == "/book/list" -> ok(readingRecords(user.bookPages.keys, books))
            else -> fail(404, "Not Found")
        }
    }

    private fun sessionUuid(user: User) = users.entries.first { it.value === user }.key

    /**
     * A list type that has a locale suffix ("vod_rcmd_en_us") falls back to the plain type.
     */
    private fun list(type: String): Reply {
        val entry = lists.opt(type) ?: lists.opt(type.replace(Regex("_[a-z]+_[a-z]+$"), "")) ?: return fail(404, "No Such Type: $type")
        if (entry is JSONObject) {
            val buttons = JSONArray()
            val menu = entry.getJSONArray("menu")
            for (i in 0 until menu.length()) buttons.put(JSONObject().put("name", menu.getJSONArray(i).getString(0)).put("xmlurl", menu.getJSONArray(i).getString(1)))
            return ok(JSONObject().put("menu", JSONObject().put("button", buttons)))
        }
        val ids = entry as JSONArray
        if (ids.length() > 0 && ids.getString(0).startsWith("2")) {
            val bookList = JSONArray()
            for (i in 0 until ids.length()) bookList.put(book(ids.getString(i)))
            return ok(JSONObject().put("bookList", JSONObject().put("book", bookList)))
        }
        return ok(epg(ids))
    }

    private fun slides() = JSONArray().apply {
        val slides = catalogue.getJSONArray("slides")
        for (i in 0 until slides.length()) put(JSONObject(slides.getJSONObject(i).toString()).put("ppt_url", url(slides.getJSONObject(i).getString("ppt_url"))))
    }

    private fun book(id: String): JSONObject {
        val item = books.getJSONObject(id)
        val page = url("book/$id/index.html")
        return JSONObject().put("programid", "crid://$id").put("opt_pid", id).put("title", item.getString("title"))
                .put("synopsis", item.optString("synopsis")).put("publish_place", item.optString("publish_place"))
                .put("opt_director", item.optString("author"))
                .put("opt_poster_url", url("poster/$id.png")).put("opt_ptype", "book").put("iphone_programurl", page).put("ipad_programurl", url("qr/$id.png"))
    }

    /**
     * The programs, and books by their opt_pid, in the TV-Anytime tree that Epg reads.
     */
    private fun epg(ids: JSONArray): JSONObject {
        val information = JSONArray()
        val locations = JSONArray()
        for (i in 0 until ids.length()) {
            val id = ids.getString(i)
            val item = programs.optJSONObject(id) ?: books.optJSONObject(id) ?: continue
            val crid = "crid://$id"
            val programUrl = url(when (id[0]) { '6' -> "ebook/$id/index.html"; '2' -> "book/$id/index.html"; else -> "video/$id.mp4" })
            information.put(JSONObject().put("programId", crid).put("tva:BasicDescription", JSONObject()
                    .put("tva:Title", item.getString("title"))
                    .put("tva:Synopsis", JSONObject().put("content", item.optString("synopsis")).put("length", "long"))
                    .put("opt_pid", id).put("opt_ptype", when (id[0]) { '6' -> "ebook"; '2' -> "book"; else -> "vod" })
                    .put("opt_poster_url", url("poster/$id.png")).put("opt_classification", item.optString("classification"))
                    .put("opt_actor", item.optString("actor")).put("opt_director", item.optString("author")).put("tva:Duration", item.optInt("duration"))
                    .put("opt_price", item.optString("price")).put("rcmd", if (item.optBoolean("hot")) "1" else "0")))
            locations.put(JSONObject().put("tva:Program", JSONObject().put("crid", crid))
                    .put("tva:iphone_ProgramURL", programUrl).put("tva:ipad_ProgramURL", programUrl))
        }
        return JSONObject().put("tva:TVAMain", JSONObject().put("totalitem", information.length()).put("currentpage", 1).put("totalpage", 1)
                .put("tva:ProgramDescription", JSONObject()
                        .put("tva:ProgramInformationTable", JSONObject().put("tva:ProgramInformation", information))
                        .put("tva:ProgramLocationTable", JSONObject().put("tva:OnDemandProgram", locations))))
    }

    private fun interaction(user: User, pid: String): JSONObject {
        val likers = likes[pid] ?: emptySet<User>()
        return JSONObject().put("can_Share", "0").put("can_Comment", "1").put("share_count", 0)
                .put("comment_count", comments.count { it.getString("pid") == pid })
                .put("view_count", users.values.sumOf { u -> u.plays.count { it.getString("contentid") == pid } })
                .put("my_playlist_count", users.values.count { pid in it.favourites })
                .put("has_like", if (user in likers) "1" else "0").put("can_like", "1").put("like_count", likers.size)
    }

    /**
     * Latest read first.
     */
    private fun readingRecords(ids: Collection<String>, items: JSONObject): JSONObject {
        val records = JSONArray()
        ids.reversed().forEach { id ->
            items.optJSONObject(id)?.let { records.put(JSONObject().put("opt_pid", id).put("title", it.getString("title")).put("opt_poster_url", url("poster/$id.png"))) }
        }
        return JSONObject().put("ReadingRecordList", JSONObject().put("readingrecord", records))
    }
}
