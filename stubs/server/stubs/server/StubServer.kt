/*
 * Stand-in for the app's backend (HttpServiceManager's baseUrl, http://www.service.example) and its chat
 * WebSocket server (HttpWebSocketUtils.mWsUrl), which cannot be had here. A small working replacement on
 * okhttp's MockWebServer: state in memory, seeded with a little data, every endpoint that mode/api and
 * mode/manager call, and the chat socket at /ws. SMS is a sign-in service: /api/sms/send makes a code
 * and prints it. There is no review back office: published videos wait in status 1 until review() runs.
 * Video status: 1 reviewing, 2 published, 3 rejected, 4 video draft box (act 2, or act 4 on edit),
 * 5 private draft box (act 3). GET /api/user/my_videos?status=4 lists the video draft box.
 */
package stubs.server

import com.google.gson.GsonBuilder
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.Deflater

object StubServer {

    class User(
        val id: Int, val mobile: String, var nickname: String, var avatar: String, var introduction: String? = null,
        var merchantName: String? = null, var merchant: Int = 0, var password: String? = null,
        var token: String = "", val createtime: Long = now()
    ) {
        val follows = mutableSetOf<Int>()
        val shieldUsers = mutableSetOf<Int>()
        val shieldVideos = mutableSetOf<Int>()
        var cates = mutableListOf(1, 2, 3)
        var cert: Map<String, Any?>? = null
    }

    class Video(
        val id: Int, val userId: Int, var cateId: Int, var description: String, var mainImage: String, var path: String,
        var city: String = "福州市", var province: String = "福建省", var type: Int = 1, var advTitle: String = "",
        var advImage: String = "", var status: Int = 2, var title: String = "", val createtime: Long = now()
    ) {
        var rejectReason = ""
        var reviewTime: Long? = null
        val likes = mutableSetOf<Int>()
        var shares = 0
    }

    class Comment(
        val id: Int, val videoId: Int, val userId: Int, val content: String,
        val baseId: Int = 0, val atId: Int = 0, val atUserId: Int = 0, val createtime: Long = now()
    ) {
        val likes = mutableSetOf<Int>()
    }

    /** [lead] opens the HTML paragraph: an inner tag, or none for a plain paragraph. */
    class Note(val id: Int, val userId: Int, val content: String, val createtime: Long = now(), val lead: String = "<br/>") {
        val readers = mutableSetOf<Int>()
    }

    class LikeNote(val id: Int, val from: Int, val type: Int, val to: Int, val videoId: Int, val commentId: Int, val createtime: Long = now())
    class Chat(val id: Int, val from: Int, val to: Int, val content: String, val createtime: Long = now()) {
        var read = false
    }

    class Fail(val code: Int, msg: String) : Exception(msg)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val server = MockWebServer()
    private var started = false
    lateinit var baseUrl: String
        private set
    lateinit var wsUrl: String
        private set

    private var seq = 100
    private val users = mutableListOf<User>()
    private val videos = mutableListOf<Video>()
    private val comments = mutableListOf<Comment>()
    private val announcements = mutableListOf<Note>()
    private val systemMessages = mutableListOf<Note>()
    private val likeNotes = mutableListOf<LikeNote>()
    private val chats = mutableListOf<Chat>()
    /** Plays that /api/video/view recorded: video id and day. */
    private val plays = mutableListOf<Pair<Int, LocalDate>>()
    private val smsCodes = mutableMapOf<String, String>()
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val devices = mutableMapOf<String, Pair<String, String>>()
    private val records = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    private val cates = linkedMapOf(1 to "搞笑", 2 to "美食", 3 to "旅行", 4 to "音乐", 5 to "萌宠", 6 to "生活")
    private val fixedCates = listOf(-1 to "关注", -2 to "推荐")
    private val reportTypes = listOf(1 to "色情低俗", 2 to "违法犯罪", 3 to "虚假广告", 4 to "侵犯权益", 5 to "其他")
    private val feedbackTypes = listOf(1 to "功能异常", 2 to "产品建议", 3 to "内容问题", 4 to "其他")
    private val texts = mapOf(
        "user_agreement_text" to "<h3>用户协议</h3><p>欢迎使用本应用。注册或登录即表示您同意遵守本协议：发布的内容须真实合法，不得侵犯他人权益。</p>",
        "privacy_policy_text" to "<h3>隐私政策</h3><p>我们仅收集提供服务所需的信息（手机号、设备号、所在城市），不会向第三方出售您的个人信息。</p>"
    )
    private val images = mutableMapOf("boot_page" to "/files/boot.png")
    private var hotline = "400-800-1234"
    private val feedCursor = mutableMapOf<String, Int>()

    private fun now() = System.currentTimeMillis() / 1000
    private fun next() = ++seq

    // ---------------------------------------------------------------- start and test helpers

    @Synchronized
    fun start(): StubServer {
        if (started) return this
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}"
        wsUrl = "ws://127.0.0.1:${server.port}/ws"
        System.setProperty("app.baseUrl", baseUrl)
        System.setProperty("app.wsUrl", wsUrl)
        seed()
        started = true
        println("[StubServer] backend at $baseUrl, chat at $wsUrl")
        return this
    }

    /** The last code that /api/sms/send made for this mobile (any event). */
    fun smsCode(mobile: String): String? = synchronized(this) { smsCodes["$mobile/last"] }

    /** Creates or gets the user of this mobile and returns its token. */
    fun login(mobile: String): String = synchronized(this) { userOf(mobile).token }

    fun userIdOf(token: String): Int? = synchronized(this) { users.find { it.token == token }?.id }

    /** The review back office: publishes a reviewing video, or rejects it with a reason. */
    fun review(videoId: Int, pass: Boolean, reason: String = "") = synchronized(this) {
        videos.first { it.id == videoId }.apply { status = if (pass) 2 else 3; rejectReason = reason; reviewTime = now() }
    }

    /** The chat server closes this user's connections normally, as on a restart. */
    fun closeChats(userId: Int) = ChatSocket.close(userId)

    /** What the feedback, report, advertising sign-up and device calls stored, by kind. */
    fun records(kind: String): List<Map<String, Any?>> = synchronized(this) { records[kind].orEmpty().toList() }

    private fun userOf(mobile: String): User = users.find { it.mobile == mobile } ?: User(
        next(), mobile, "用户" + mobile.takeLast(4), "/files/avatar0.png"
    ).also { users.add(it) }.also { it.token = UUID.randomUUID().toString().replace("-", "") }

    // ---------------------------------------------------------------- seed

    private fun seed() {
        listOf(0xFF8A65, 0x4FC3F7, 0x81C784, 0xFFD54F, 0xBA68C8, 0x90A4AE).forEachIndexed { i, c ->
            files["/files/avatar$i.png"] = "image/png" to png(c)
            files["/files/cover$i.png"] = "image/png" to png(c xor 0x202020, 90, 160)
            files["/files/video$i.mp4"] = "video/mp4" to ByteArray(256) { (it * 7 + i).toByte() }
        }
        files["/files/boot.png"] = "image/png" to png(0x3F51B5, 90, 160)
        files["/files/ad.png"] = "image/png" to png(0xE53935, 160, 90)
        fun user(id: Int, mobile: String, name: String, intro: String) =
            User(id, mobile, name, "/files/avatar${id % 6}.png", intro, token = "seed-token-$id").also { users.add(it) }
        val official = user(1, "13800000000", "官方小助手", "平台官方账号")
        val fish = user(2, "13800000001", "小鱼", "爱做饭的小鱼").apply {
            merchant = 1; merchantName = "小鱼美食店"
            cert = certOf(id, "余小鱼", "350102199001011234", "/files/cover1.png", "/files/cover2.png", 2)
        }
        val fox = user(3, "13800000002", "阿狸", "喜欢旅行和猫").apply { password = "123456" }
        val bear = user(4, "13800000003", "大熊", "弹吉他的大熊")
        fish.follows += fox.id; fox.follows += fish.id; bear.follows += fish.id
        val t = now()
        fun video(id: Int, u: User, cate: Int, desc: String, status: Int = 2, city: String = "福州市") =
            Video(id, u.id, cate, desc, "/files/cover${id % 6}.png", "/files/video${id % 6}.mp4", city, status = status,
                title = desc, createtime = t - 3600L * (10 - id)).also { videos.add(it) }
        video(1, fish, 2, "今天做了一道红烧肉，肥而不腻").likes += setOf(fox.id, bear.id)
        video(2, fish, 2, "小鱼美食店开业啦，欢迎品尝").apply { type = 2; advTitle = "小鱼美食店 开业八折"; advImage = "/files/ad.png" }
        video(3, fox, 5, "猫咪和狗狗的日常").likes += bear.id
        video(4, fox, 3, "周末去鼓山看日出", city = "厦门市")
        video(5, bear, 4, "吉他弹唱一首《晴天》")
        video(6, fox, 6, "等待审核的视频", status = 1)
        video(7, fox, 1, "被退回的视频", status = 3).rejectReason = "视频封面不清晰，请重新上传"
        video(8, fox, 6, "草稿箱里的视频", status = 4)
        video(9, fox, 6, "私人草稿箱里的视频", status = 5)
        likeNotes += LikeNote(next(), fox.id, 1, fish.id, 1, 0, t - 600)
        likeNotes += LikeNote(next(), bear.id, 1, fish.id, 1, 0, t - 500)
        likeNotes += LikeNote(next(), bear.id, 1, fox.id, 3, 0, t - 400)
        val c1 = Comment(next(), 1, fox.id, "看起来很好吃！", createtime = t - 3000).also { comments += it }
        comments += Comment(next(), 1, fish.id, "谢谢，欢迎来店里尝尝", c1.id, c1.id, fox.id, t - 2000)
        comments += Comment(next(), 3, bear.id, "好可爱的猫咪", createtime = t - 1000)
        announcements += Note(next(), official.id, "欢迎来到短视频社区，发布视频前请阅读社区规范。", t - 86400)
        announcements += Note(next(), official.id, "同城频道上线啦，快来看看身边的精彩视频。", t - 7200, "")
        systemMessages += Note(next(), 0, "您的账号已开通，欢迎使用。", t - 80000)
        systemMessages += Note(next(), 0, "系统将于本周日凌晨进行维护。", t - 5000, "")
        chats += Chat(next(), fox.id, fish.id, "你好，请问店在哪里？", t - 900)
        chats += Chat(next(), fish.id, fox.id, "在福州市鼓楼区，欢迎光临", t - 800)
    }

    private fun certOf(uid: Int, name: String, no: String, front: String, back: String, status: Int) = mapOf(
        "createtime" to now(), "id" to next(), "id_card_back_image" to back, "id_card_front_image" to front,
        "identity_number" to no, "name" to name, "note" to "", "review_time" to null, "status" to status, "user_id" to uid
    )

    /** A solid-colour PNG, the plainest image that shows. */
    private fun png(rgb: Int, w: Int = 64, h: Int = 64): ByteArray {
        val raw = Buffer()
        repeat(h) { raw.writeByte(0); repeat(w) { raw.writeByte(rgb shr 16).writeByte(rgb shr 8).writeByte(rgb) } }
        val z = Deflater().run { setInput(raw.readByteArray()); finish(); val o = ByteArray(64 * 1024); o.copyOf(deflate(o)) }
        val out = Buffer().write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            out.writeInt(data.size).writeUtf8(type).write(data).writeInt(crc.value.toInt())
        }
        chunk("IHDR", Buffer().writeInt(w).writeInt(h).writeByte(8).writeByte(2).writeByte(0).writeByte(0).writeByte(0).readByteArray())
        chunk("IDAT", z)
        chunk("IEND", ByteArray(0))
        return out.readByteArray()
    }

    // ---------------------------------------------------------------- request plumbing

    class Call(val req: RecordedRequest) {
        val params = mutableMapOf<String, String>()
        val files = mutableMapOf<String, Triple<String, String, ByteArray>>()
        var msg = "成功"

        init {
            req.requestUrl?.let { u -> u.queryParameterNames.forEach { params[it] = u.queryParameter(it) ?: "" } }
            val type = req.getHeader("Content-Type").orEmpty()
            if (type.startsWith("application/x-www-form-urlencoded")) {
                req.body.readUtf8().split("&").filter { it.isNotEmpty() }.forEach {
                    val kv = it.split("=", limit = 2)
                    params[dec(kv[0])] = dec(kv.getOrElse(1) { "" })
                }
            } else if (type.startsWith("multipart/")) {
                val reader = MultipartReader(req.body, type.substringAfter("boundary=").substringBefore(";").trim('"'))
                while (true) {
                    val part = reader.nextPart() ?: break
                    val cd = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                    val fileName = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                    val bytes = part.body.readByteArray()
                    if (fileName == null) params[name] = String(bytes) else
                        files[name] = Triple(part.headers["Content-Type"] ?: "application/octet-stream", fileName, bytes)
                }
            }
        }

        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        val token: String = req.getHeader("token").orEmpty()
        fun str(k: String): String? = params[k]?.trim()?.takeIf { it.isNotEmpty() }
        fun need(k: String, what: String = k): String = str(k) ?: throw Fail(400, "请填写$what")
        /** Numbers may arrive as "3.0" (the app posts some forms through a Gson map). */
        fun int(k: String): Int? = str(k)?.toDoubleOrNull()?.toInt()
        fun needInt(k: String): Int = int(k) ?: throw Fail(400, "参数 $k 错误")
    }

    private val Call.me: User? get() = if (token.isEmpty()) null else users.find { it.token == token }
    private fun Call.user(): User = me ?: throw Fail(401, "请登录后操作！")

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: "/"
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(ChatSocket)
        files[path]?.let { (type, bytes) ->
            return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
        }
        val route = routes[path] ?: return envelope(404, "接口不存在：$path", null).setResponseCode(404)
        return try {
            val call = Call(request)
            synchronized(this) { route(call).let { envelope(200, call.msg, it) } }
        } catch (f: Fail) {
            envelope(f.code, f.message ?: "", null)
        } catch (e: Exception) {
            e.printStackTrace()
            envelope(500, "服务器错误：${e.message}", null)
        }
    }

    private fun envelope(code: Int, msg: String, data: Any?) = MockResponse()
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data)))

    private fun abs(url: String) = if (url.startsWith("/")) baseUrl + url else url

    private fun Call.page(all: List<Any?>): Triple<List<Any?>, Int, Int> {
        val limit = int("limit")?.takeIf { it > 0 } ?: all.size.coerceAtLeast(1)
        val page = int("page")?.takeIf { it > 0 } ?: 1
        return Triple(all.drop((page - 1) * limit).take(limit), page, limit)
    }

    private fun Call.page1(all: List<Any?>): Map<String, Any?> = page(all).let { (items, page, limit) ->
        mapOf("current_page" to page, "data" to items, "last_page" to maxOf(1, (all.size + limit - 1) / limit),
            "per_page" to limit.toString(), "total" to all.size)
    }

    private fun Call.page2(all: List<Any?>): Map<String, Any?> = mapOf("list" to page(all).first, "total" to all.size)

    // ---------------------------------------------------------------- JSON of the entities

    private fun userJson(u: User) = mapOf("id" to u.id, "avatar" to abs(u.avatar), "introduction" to u.introduction, "nickname" to u.nickname)
    private fun user(id: Int) = users.find { it.id == id } ?: throw Fail(404, "用户不存在")
    private fun video(id: Int?) = videos.find { it.id == id } ?: throw Fail(404, "视频不存在")
    private fun comment(id: Int?) = comments.find { it.id == id } ?: throw Fail(404, "评论不存在")

    private fun videoJson(v: Video, me: User?) = mapOf(
        "adv_image" to abs(v.advImage), "adv_title" to v.advTitle, "cate_id" to v.cateId, "city" to v.city,
        "comments" to comments.count { it.videoId == v.id }, "createtime" to v.createtime, "deletetime" to null,
        "description" to v.description, "followed" to if (me != null && v.userId in me.follows) 1 else 0, "id" to v.id,
        "likes" to v.likes.size, "main_image" to abs(v.mainImage), "path" to abs(v.path), "province" to v.province,
        "recommendswitch" to 1, "shares" to v.shares, "status" to v.status, "title" to v.title, "type" to v.type,
        "user_id" to v.userId, "user" to userJson(user(v.userId)), "like" to if (me != null && me.id in v.likes) 1 else 0,
        "reject_reason" to v.rejectReason, "review_time" to v.reviewTime
    )

    private fun draftJson(v: Video) = mapOf(
        "createtime" to v.createtime, "description" to v.description, "id" to v.id, "main_image" to abs(v.mainImage),
        "path" to abs(v.path), "reject_reason" to v.rejectReason, "review_time" to v.reviewTime, "title" to v.title
    )

    private fun smallVideo(v: Video?) = mapOf("id" to (v?.id ?: 0), "main_image" to v?.let { abs(it.mainImage) },
        "path" to v?.let { abs(it.path) }.orEmpty(), "title" to v?.title.orEmpty())

    private fun childJson(c: Comment) = mapOf(
        "at_comment_id" to c.atId, "at_user_id" to c.atUserId, "base_comment_id" to c.baseId, "content" to c.content,
        "createtime" to c.createtime, "id" to c.id, "user" to userJson(user(c.userId)),
        "at_user" to users.find { it.id == c.atUserId }?.let { userJson(it) }, "user_id" to c.userId, "video_id" to c.videoId
    )

    private fun meJson(u: User) = mapOf(
        "avatar" to abs(u.avatar), "gender" to 0, "id" to u.id, "introduction" to u.introduction,
        "is_certified_merchant" to u.merchant, "mobile" to u.mobile, "nickname" to u.nickname,
        "password_set" to if (u.password != null) 1 else 0, "merchant_name" to u.merchantName, "certification" to u.cert
    )

    private fun noteJson(n: Note, me: User, announcement: Boolean) = mapOf(
        "content" to n.content, "createtime" to n.createtime, "id" to n.id, "is_read" to if (me.id in n.readers) 1 else 0,
        (if (announcement) "is_publish" else "showswitch") to 1, "user" to userJson(user(if (n.userId == 0) 1 else n.userId)),
        "user_id" to n.userId
    )

    /** Lists carry the plain text; the summary and the detail page carry it as HTML, in the shape the summary strips. */
    private fun detail(n: Note) = mapOf("content" to "<p>${n.lead}${n.content}</p>", "createtime" to n.createtime, "id" to n.id)
    private fun visible(v: Video, me: User?) = v.status == 2 && (me == null || (v.id !in me.shieldVideos && v.userId !in me.shieldUsers))
    private fun myMessages(me: User) = systemMessages.filter { it.userId == 0 || it.userId == me.id }.sortedByDescending { it.createtime }
    private fun attention(ids: Collection<Int>) = ids.map { user(it) }.map { u -> mapOf("avatar" to abs(u.avatar), "id" to u.id, "introduction" to u.introduction.orEmpty(), "nickname" to u.nickname) }
    private fun Video.ownedBy(me: User) = also { if (userId != me.id) throw Fail(403, "无权操作该视频") }
    private fun record(kind: String, vararg pairs: Pair<String, Any?>) = records.getOrPut(kind) { mutableListOf() }.add(mapOf(*pairs))
    private fun mobileOk(m: String) = Regex("1\\d{10}").matches(m)

    // ---------------------------------------------------------------- the endpoints

    private val routes: Map<String, Call.() -> Any?> = mapOf(
        // common
        "/api/common/text" to { texts[need("key")] ?: throw Fail(404, "未找到该说明文本") },
        "/api/common/image" to { abs(images[need("key")] ?: throw Fail(404, "未找到该图片")) },
        "/api/common/data" to { mapOf("customer_hotline" to hotline) },
        "/api/common/device" to {
            devices[need("device_no", "设备号")] = str("province").orEmpty() to str("city").orEmpty()
            record("device", "device_no" to need("device_no"), "province" to str("province"), "city" to str("city")); null
        },
        "/api/common/upload" to {
            user()
            val (type, fileName, bytes) = files["file"] ?: throw Fail(400, "请选择要上传的文件")
            val name = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
            val path = "/uploads/${next()}_$name"
            StubServer.files[path] = type to bytes
            msg = "上传成功"
            mapOf("fullurl" to abs(path), "url" to abs(path))
        },
        "/api/common/share" to {
            val v = video(needInt("id"))
            if (int("type") != 1) throw Fail(400, "分享类型错误")
            mapOf("description" to v.description, "image" to abs(v.mainImage), "sign" to Integer.toHexString("share/${v.id}".hashCode()),
                "title" to v.title.ifEmpty { user(v.userId).nickname + "的视频" }, "url" to abs(v.path))
        },
        // sms and login
        "/api/sms/send" to {
            val mobile = need("mobile", "手机号")
            if (!mobileOk(mobile)) throw Fail(400, "手机号格式不正确")
            val event = need("event")
            if (event != "login" && users.none { it.mobile == mobile }) throw Fail(400, "该手机号未注册")
            val code = (1000..9999).random().toString()
            smsCodes["$mobile/$event"] = code
            smsCodes["$mobile/last"] = code
            println("[StubServer] SMS code for $mobile ($event): $code")
            msg = "验证码已发送"
            mapOf("mobile" to mobile, "event" to event)
        },
        "/api/user/login" to {
            val mobile = need("mobile", "手机号")
            val code = need("sms_code", "验证码")
            if (smsCodes["$mobile/login"] != code) throw Fail(400, "验证码错误")
            smsCodes.remove("$mobile/login")
            val u = userOf(mobile)
            msg = "登录成功"
            mapOf("avatar" to abs(u.avatar), "createtime" to u.createtime, "expires_in" to 2592000, "expiretime" to now() + 2592000,
                "gender" to 0, "id" to u.id, "introduction" to u.introduction.orEmpty(), "is_certified_merchant" to u.merchant,
                "mobile" to u.mobile, "nickname" to u.nickname, "token" to u.token, "user_id" to u.id)
        },
        // user
        "/api/user/me" to { meJson(user()) },
        "/api/user/info" to {
            val u = user(needInt("user_id"))
            val me = me
            val iFollow = me != null && u.id in me.follows
            val heFollows = me != null && me.id in u.follows
            mapOf("avatar" to abs(u.avatar), "fans" to users.count { u.id in it.follows }, "follows" to u.follows.size,
                "follow_status" to (if (iFollow) 1 else 0) + (if (heFollows) 2 else 0), "id" to u.id,
                "introduction" to u.introduction, "nickname" to u.nickname,
                "video_likes" to videos.filter { it.userId == u.id && it.status == 2 }.sumOf { it.likes.size })
        },
        "/api/user/follow" to {
            val me = user()
            val u = user(needInt("user_id"))
            if (u.id == me.id) throw Fail(400, "不能关注自己")
            me.follows += u.id; msg = "关注成功"; null
        },
        "/api/user/unfollow" to {
            val me = user()
            if (!me.follows.remove(needInt("user_id"))) throw Fail(400, "尚未关注该用户")
            msg = "已取消关注"; null
        },
        "/api/user/follow_list" to { user().let { page2(attention(it.follows)) } },
        "/api/user/fans_list" to { user().let { me -> page2(attention(users.filter { me.id in it.follows }.map { it.id })) } },
        "/api/user/mutual_follow_list" to { user().let { me -> page2(attention(me.follows.filter { me.id in user(it).follows })) } },
        "/api/user/videos" to {
            val uid = user(needInt("user_id")).id
            page1(videos.filter { it.userId == uid && visible(it, me) }.sortedByDescending { it.createtime }.map { videoJson(it, me) })
        },
        "/api/user/like_videos" to {
            val uid = user(needInt("user_id")).id
            page2(videos.filter { uid in it.likes && visible(it, me) }.sortedByDescending { it.createtime }.map { videoJson(it, me) })
        },
        "/api/user/my_videos" to {
            val me = user()
            val status = needInt("status")
            if (status !in 1..4) throw Fail(400, "状态参数错误")
            page1(videos.filter { it.userId == me.id && it.status == status }.sortedByDescending { it.createtime }.map { draftJson(it) })
        },
        "/api/user/private_draft_videos" to {
            val me = user()
            val pwd = need("password", "访问密码")
            if (me.password == null) throw Fail(400, "请先设置访问密码")
            if (me.password != pwd) throw Fail(403, "访问密码错误")
            page1(videos.filter { it.userId == me.id && it.status == 5 }.sortedByDescending { it.createtime }.map { draftJson(it) })
        },
        "/api/user/set_pwd" to {
            val me = user()
            if (smsCodes["${me.mobile}/set_pwd"] != need("sms_code", "验证码")) throw Fail(400, "验证码错误")
            val pwd = need("password", "密码")
            if (!Regex("\\d{6}").matches(pwd)) throw Fail(400, "请输入6位数字密码")
            if (pwd != str("confirm_password")) throw Fail(400, "两次输入的密码不一致")
            smsCodes.remove("${me.mobile}/set_pwd")
            me.password = pwd; msg = "访问密码设置成功"; null
        },
        "/api/user/profile" to {
            val me = user()
            if (params.keys.none { it in setOf("avatar", "nickname", "introduction") }) throw Fail(400, "没有要修改的资料")
            params["nickname"]?.let { if (it.isBlank()) throw Fail(400, "昵称不能为空") else me.nickname = it.trim() }
            params["avatar"]?.let { if (it.isBlank()) throw Fail(400, "头像不能为空") else me.avatar = it }
            params["introduction"]?.let { me.introduction = it }
            msg = "资料修改成功"; null
        },
        "/api/user/stat" to {
            val me = user()
            val mine = videos.filter { it.userId == me.id }.map { it.id }.toSet()
            (6 downTo 0).map { LocalDate.now().minusDays(it.toLong()) }.map { day ->
                mapOf("date" to day.format(DateTimeFormatter.ofPattern("MM-dd")), "views" to plays.count { it.first in mine && it.second == day })
            }
        },
        "/api/user/shield" to {
            val me = user()
            val target = needInt("target_id")
            when (int("type")) {
                1 -> me.shieldVideos += video(target).id
                2 -> me.shieldUsers += user(target).id.also { if (it == me.id) throw Fail(400, "不能屏蔽自己") }
                else -> throw Fail(400, "屏蔽类型错误")
            }
            msg = "屏蔽成功，将不再为您推荐"; null
        },
        "/api/user/certificate" to {
            val me = user()
            if (me.cert?.get("status") == 2) throw Fail(400, "您已通过实名认证")
            me.cert = certOf(me.id, need("name", "姓名"), need("identity_number", "身份证号"),
                need("id_card_front_image", "身份证正面照"), need("id_card_back_image", "身份证反面照"), 1)
            msg = "提交成功，请等待平台审核"; null
        },
        // video
        "/api/video/index" to {
            val me = me
            val cate = int("cate_id") ?: -2
            val all = videos.filter { visible(it, me) }.sortedByDescending { it.createtime }.filter {
                when (cate) { -2 -> true; -1 -> me != null && it.userId in me.follows; else -> it.cateId == cate }
            }
            val limit = int("limit")?.takeIf { it > 0 } ?: 10
            val key = "${str("device_no") ?: token}/$cate"
            // An endless feed: each call gives the next videos, starting over after the last.
            val from = if (all.size <= limit) 0 else (feedCursor[key] ?: 0) % all.size
            feedCursor[key] = from + limit
            (all.drop(from) + all.take(from)).take(limit).map { videoJson(it, me) }
        },
        "/api/video/same_city_list" to {
            val city = need("city", "城市")
            page(videos.filter { visible(it, me) && it.city == city }.sortedByDescending { it.createtime }).first.map { videoJson(it as Video, me) }
        },
        "/api/video/cate_list" to { cates.map { (id, name) -> mapOf("id" to id, "name" to name) } },
        "/api/video/default_cate_list" to {
            (fixedCates + (me?.cates ?: listOf(1, 2, 3)).mapNotNull { id -> cates[id]?.let { id to it } }).map { (id, name) -> mapOf("id" to id, "name" to name) }
        },
        "/api/video/set_cate" to {
            val me = user()
            val ids = str("cate_ids").orEmpty().split(",").filter { it.isNotBlank() }.map {
                it.trim().toDoubleOrNull()?.toInt()?.takeIf { id -> id in cates } ?: throw Fail(400, "分类不存在：$it")
            }
            me.cates = ids.distinct().toMutableList(); msg = "设置成功"; me.cates
        },
        "/api/video/add" to {
            val me = user()
            val status = when (str("act")?.toDoubleOrNull()?.toInt()) { 1 -> 1; 2 -> 4; 3 -> 5; else -> throw Fail(400, "act 参数错误") }
            val v = Video(next(), me.id, 0, "", "", "", status = status)
            fill(v, me)
            videos += v
            msg = when (status) { 1 -> "发布成功，请等待平台审核"; 4 -> "已保存到视频草稿箱"; else -> "已保存到私人草稿箱" }
            null
        },
        "/api/video/edit" to {
            val me = user()
            val v = video(needInt("video_id")).ownedBy(me)
            val act = str("act")?.toDoubleOrNull()?.toInt()
            if (act != 1 && act != 4) throw Fail(400, "act 参数错误")
            fill(v, me)
            if (act == 1) { v.status = 1; v.rejectReason = ""; msg = "修改成功，请等待平台审核" }
            else { if (v.status != 5) v.status = 4; msg = "已保存草稿" }
            null
        },
        "/api/video/detail" to {
            val me = me
            val v = video(needInt("video_id"))
            if (v.status != 2 && v.userId != me?.id) throw Fail(404, "视频不存在")
            videoJson(v, me).filterKeys { it !in setOf("comments", "followed", "likes", "shares", "user", "like") }
        },
        "/api/video/like" to {
            val me = user()
            val v = video(needInt("video_id"))
            if (v.likes.add(me.id) && v.userId != me.id) likeNotes += LikeNote(next(), me.id, 1, v.userId, v.id, 0)
            msg = "点赞成功"; mapOf("like_count" to v.likes.size)
        },
        "/api/video/unlike" to {
            val me = user()
            val v = video(needInt("video_id"))
            v.likes.remove(me.id)
            likeNotes.removeAll { it.type == 1 && it.from == me.id && it.videoId == v.id }
            msg = "已取消点赞"; mapOf("like_count" to v.likes.size)
        },
        "/api/video/view" to { plays += video(needInt("video_id")).id to LocalDate.now(); null },
        "/api/video/shares" to { video(needInt("video_id")).shares++; null },
        "/api/video/advertising_sign_up" to {
            val me = user()
            val mobile = need("mobile", "手机号")
            if (!mobileOk(mobile)) throw Fail(400, "手机号格式不正确")
            val v = video(needInt("video_id"))
            if (v.type != 2) throw Fail(400, "该视频不是招商视频")
            if (records("sign_up").any { it["video_id"] == v.id && it["mobile"] == mobile }) throw Fail(400, "该手机号已报名")
            record("sign_up", "video_id" to v.id, "mobile" to mobile, "user_id" to me.id)
            msg = "报名成功，商家会尽快与您联系"; null
        },
        "/api/video/delete" to {
            val me = user()
            val ids = need("video_ids", "要删除的视频").split(",").filter { it.isNotBlank() }.map { video(it.trim().toDoubleOrNull()?.toInt()).ownedBy(me).id }
            videos.removeAll { it.id in ids }
            comments.removeAll { it.videoId in ids }
            likeNotes.removeAll { it.videoId in ids }
            msg = "删除成功"; null
        },
        // comments
        "/api/comment/list" to {
            val me = me
            val v = video(needInt("video_id"))
            page1(comments.filter { it.videoId == v.id && it.baseId == 0 }.sortedByDescending { it.createtime }.map { c ->
                val children = comments.filter { it.baseId == c.id }
                childJson(c) - "at_user" + mapOf("child_comments_count" to children.size,
                    "latest_child_comment" to children.maxByOrNull { it.createtime }?.let { childJson(it) },
                    "like" to if (me != null && me.id in c.likes) 1 else 0, "likes" to c.likes.size)
            })
        },
        "/api/comment/child_list" to {
            val base = comment(needInt("base_comment_id"))
            page1(comments.filter { it.baseId == base.id }.sortedBy { it.createtime }.map { childJson(it) })
        },
        "/api/comment/like" to {
            val me = user()
            val c = comment(needInt("comment_id"))
            if (c.likes.add(me.id) && c.userId != me.id) likeNotes += LikeNote(next(), me.id, 2, c.userId, c.videoId, c.id)
            msg = "点赞成功"; c.likes.size
        },
        "/api/comment/unlike" to {
            val me = user()
            val c = comment(needInt("comment_id"))
            c.likes.remove(me.id)
            likeNotes.removeAll { it.type == 2 && it.from == me.id && it.commentId == c.id }
            msg = "已取消点赞"; c.likes.size
        },
        "/api/comment/submit" to {
            val me = user()
            val v = video(needInt("video_id"))
            val content = need("content", "评论内容")
            val at = int("at_comment_id")?.takeIf { it > 0 }?.let { comment(it) }
                ?: int("base_comment_id")?.takeIf { it > 0 }?.let { comment(it) }
            val base = at?.let { if (it.baseId == 0) it.id else it.baseId } ?: 0
            comments += Comment(next(), v.id, me.id, content, base, at?.id ?: 0, at?.userId ?: 0)
            msg = "评论成功"; mapOf("comment_count" to comments.count { it.videoId == v.id })
        },
        // feedback and report
        "/api/feedback/type_list" to { feedbackTypes.mapIndexed { i, (id, name) -> mapOf("id" to id, "image" to abs("/files/cover$i.png"), "name" to name, "weigh" to i) } },
        "/api/feedback/submit" to {
            val me = user()
            val type = int("type")?.takeIf { t -> feedbackTypes.any { it.first == t } } ?: throw Fail(400, "请选择反馈类型")
            record("feedback", "user_id" to me.id, "type" to type, "content" to need("content", "反馈内容"))
            msg = "提交成功，感谢您的反馈"; null
        },
        "/api/report/type_list" to { reportTypes.mapIndexed { i, (id, name) -> mapOf("id" to id, "name" to name, "weigh" to i) } },
        "/api/report/submit" to {
            val me = user()
            val v = video(needInt("video_id"))
            val type = int("type_id")?.takeIf { t -> reportTypes.any { it.first == t } } ?: throw Fail(400, "请选择举报类型")
            record("report", "user_id" to me.id, "video_id" to v.id, "type_id" to type, "content" to need("content", "举报内容"),
                "images" to str("images").orEmpty().split(",").filter { it.isNotBlank() })
            msg = "提交成功，请等待平台审核处理"; null
        },
        // messages
        "/api/message/info" to {
            val me = user()
            val a = announcements.maxByOrNull { it.createtime }
            val m = myMessages(me).firstOrNull()
            mapOf("last_announcement" to a?.let { detail(it) }, "last_message" to m?.let { detail(it) },
                "unread_announcements_count" to announcements.count { me.id !in it.readers },
                "unread_messages_count" to myMessages(me).count { me.id !in it.readers })
        },
        "/api/message/announcements" to { user().let { me -> page1(announcements.sortedByDescending { it.createtime }.map { noteJson(it, me, true) }) } },
        "/api/message/announcement_detail" to {
            user()
            announcements.find { it.id == int("announcement_id") }?.let { detail(it) }
                ?: throw Fail(404, "公告不存在")
        },
        "/api/message/announcement_read" to {
            val me = user()
            int("announcement_id")?.takeIf { it > 0 }?.let { id -> (announcements.find { it.id == id } ?: throw Fail(404, "公告不存在")).readers += me.id }
                ?: announcements.forEach { it.readers += me.id }
            null
        },
        "/api/message/system_messages" to { user().let { me -> page1(myMessages(me).map { noteJson(it, me, false) }) } },
        "/api/message/system_message_detail" to {
            myMessages(user()).find { it.id == int("message_id") }?.let { detail(it) }
                ?: throw Fail(404, "消息不存在")
        },
        "/api/message/message_read" to {
            val me = user()
            int("message_id")?.takeIf { it > 0 }?.let { id -> (myMessages(me).find { it.id == id } ?: throw Fail(404, "消息不存在")).readers += me.id }
                ?: myMessages(me).forEach { it.readers += me.id }
            null
        },
        "/api/message/like_messages" to {
            val me = user()
            page1(likeNotes.filter { it.to == me.id }.sortedByDescending { it.createtime }.map {
                mapOf("createtime" to it.createtime, "id" to it.id, "operate_user" to userJson(user(it.from)), "operate_user_id" to it.from,
                    "type" to it.type, "user_id" to it.to, "video" to smallVideo(videos.find { v -> v.id == it.videoId }), "video_id" to it.videoId)
            })
        },
        "/api/message/comment_messages" to {
            val me = user()
            page1(comments.filter { c -> c.userId != me.id && c.baseId == 0 && videos.any { it.id == c.videoId && it.userId == me.id } }
                .sortedByDescending { it.createtime }.map { commentNote(it) })
        },
        "/api/message/reply_messages" to {
            val me = user()
            page1(comments.filter { it.atUserId == me.id && it.userId != me.id }.sortedByDescending { it.createtime }.map { commentNote(it) })
        },
        // chat
        "/api/chat/index" to {
            val me = user()
            chats.filter { it.from == me.id || it.to == me.id }.groupBy { if (it.from == me.id) it.to else it.from }.map { (peer, list) ->
                val last = list.maxByOrNull { it.createtime * 100000 + it.id }!!
                val chatId = minOf(me.id, peer) * 100000 + maxOf(me.id, peer)
                mapOf("chat_id" to chatId, "chat_list_id" to chatId,
                    "latest_message" to mapOf("chat_id" to chatId, "content" to last.content, "createtime" to last.createtime, "type" to 1),
                    "object_user" to userJson(user(peer)), "object_user_id" to peer, "unread" to list.count { it.to == me.id && !it.read }) to last
            }.sortedByDescending { it.second.createtime * 100000 + it.second.id }.map { it.first }
        },
        "/api/chat/message_list" to {
            val me = user()
            val peer = user(needInt("user_id")).id
            val list = chats.filter { (it.from == me.id && it.to == peer) || (it.from == peer && it.to == me.id) }.sortedBy { it.createtime * 100000 + it.id }
            list.filter { it.to == me.id }.forEach { it.read = true }
            page1(list.map { mapOf("content" to it.content, "createtime" to it.createtime, "id" to it.id, "type" to 1, "user" to userJson(user(it.from)), "user_id" to it.from) })
        },
    )

    private fun commentNote(c: Comment) = childJson(c) - "at_user" + ("video" to smallVideo(videos.find { it.id == c.videoId }))

    /** Checks the publish form of /api/video/add and /api/video/edit, then applies it to a video. */
    private fun Call.fill(v: Video, me: User) {
        val cate = int("cate_id") ?: v.cateId
        if (cate !in cates) throw Fail(400, "请选择视频分类")
        val description = str("description") ?: v.description.ifEmpty { throw Fail(400, "请输入视频描述") }
        val mainImage = str("main_image") ?: v.mainImage
        val path = str("path") ?: v.path
        if (path.isEmpty() || mainImage.isEmpty()) throw Fail(400, "请上传视频和封面")
        val type = int("type") ?: v.type
        val advTitle = if (type == 2) str("adv_title") ?: v.advTitle else ""
        val advImage = if (type == 2) str("adv_image") ?: v.advImage else ""
        when {
            type != 1 && type != 2 -> throw Fail(400, "请选择视频类型")
            type == 2 && me.merchant != 1 -> throw Fail(403, "仅认证商家可发布广告视频")
            type == 2 && advTitle.isEmpty() -> throw Fail(400, "请输入链接标题")
            type == 2 && advImage.isEmpty() -> throw Fail(400, "请上传链接图片")
        }
        v.cateId = cate; v.description = description; v.mainImage = mainImage; v.path = path; v.type = type
        v.advTitle = advTitle; v.advImage = advImage
        params["title"]?.let { v.title = it.trim() }
        str("province")?.let { v.province = it }
        str("city")?.let { v.city = it }
    }

    // ---------------------------------------------------------------- the chat WebSocket

    private object ChatSocket : WebSocketListener() {
        private val online = ConcurrentHashMap<WebSocket, Int>()

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text == "ping") { webSocket.send("pong"); return }
            val m = runCatching { gson.fromJson(text, Map::class.java) }.getOrNull() ?: return
            val u = synchronized(StubServer) {
                users.find { it.token.isNotEmpty() && it.token == m["token"] && it.id.toString() == m["user_id"]?.toString()?.toDoubleOrNull()?.toInt()?.toString() }
            }
            when (m["type"]) {
                "login" -> if (u == null) webSocket.send(frame("login_failed", "msg" to "登录失效")) else {
                    online[webSocket] = u.id
                    webSocket.send(frame("login_successful", "user_id" to u.id))
                }
                "send" -> {
                    val content = m["content"]?.toString()?.trim().orEmpty()
                    val to = m["object_user_id"]?.toString()?.toDoubleOrNull()?.toInt()
                    val chat = synchronized(StubServer) {
                        if (u == null || content.isEmpty() || to == u.id || users.none { it.id == to }) null
                        else Chat(next(), u.id, to!!, content).also { chats += it }
                    }
                    if (chat == null) { webSocket.send(frame("send_failed", "msg" to "发送失败")); return }
                    val fields = arrayOf("content" to chat.content, "createtime" to chat.createtime, "msg_type" to "1", "user_id" to chat.from)
                    webSocket.send(frame("send_success", *fields))
                    online.filterValues { it == chat.to }.keys.forEach { it.send(frame("receive", *fields)) }
                }
            }
        }

        fun close(userId: Int) = online.filterValues { it == userId }.keys.forEach { online.remove(it); it.close(1001, "restart") }

        private fun frame(type: String, vararg fields: Pair<String, Any?>) = gson.toJson(mapOf("type" to type, *fields))

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            online.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            online.remove(webSocket)
        }
    }
}
