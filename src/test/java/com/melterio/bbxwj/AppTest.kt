package com.melterio.bbxwj

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.WindowManagerGlobal
import org.robolectric.RuntimeEnvironment
import android.widget.TextView
import com.blankj.utilcode.util.SPStaticUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melterio.bbxwj.app.TOKEN
import com.melterio.bbxwj.app.USER_INFO_ME
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.util.Locale

/**
 * Base of the app's tests: the replacement server runs in-process and the app points at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            StubServer.start()
        }
    }

    /**
     * The Geocoder of every test (robolectric.properties): it finds every place in [city] once a test sets one,
     * and, as Robolectric's own, no address before.
     */
    @Implements(Geocoder::class)
    class CityGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            city?.let { listOf(Address(Locale.CHINA).apply { adminArea = "福建省"; locality = it }) }.orEmpty()

        companion object {
            var city: String? = null
        }
    }

    /**
     * The host's part that Robolectric leaves out: Android creates the manifest's content providers before the
     * first activity. BasePopup's provider tracks the top activity, which popups made with the application
     * context (LoginAuthPopup) show on.
     */
    @Before
    fun startProviders() {
        CityGeocoder.city = null
        // Each test has a fresh Application, as a fresh process would; BasePopup's SDK is static and
        // would keep the previous test's one, so it starts over.
        razerdp.basepopup.BasePopupSDK::class.java.getDeclaredField("mApplicationContext")
            .apply { isAccessible = true }.set(null, null)
        RuntimeEnvironment.getApplication().contentResolver
            .acquireContentProviderClient("com.github.razerdp.com.melterio.bbxwj.BasePopupInitializer")?.close()
        // Robolectric empties the main looper between tests; EventBus's main-thread poster would still think
        // its message is queued and deliver nothing more, which a process never sees.
        val poster = org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("mainThreadPoster")
            .apply { isAccessible = true }.get(org.greenrobot.eventbus.EventBus.getDefault())
        poster.javaClass.getDeclaredField("handlerActive").apply { isAccessible = true }.setBoolean(poster, false)
    }

    /** Videos published by a test, taken out again after it so that the shared feeds keep their seed order. */
    private val published = mutableMapOf<String, List<Int>>()

    @After
    fun deletePublished() {
        published.forEach { (token, ids) -> api("/api/video/delete", token, "video_ids" to ids.joinToString(",")) }
    }

    /** Posts a form to the server as the user of [token]. */
    fun api(path: String, token: String, vararg form: Pair<String, Any>): JsonObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second.toString()) } }.build()
        val request = Request.Builder().url(StubServer.baseUrl + path).header("token", token).post(body).build()
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** Publishes [count] videos as the user, in [city] with the clip [path], and lets the back office pass them. */
    fun publish(token: String, count: Int, city: String = "福州市", path: String = "/files/video1.mp4"): List<Int> {
        repeat(count) {
            api("/api/video/add", token, "cate_id" to 2, "description" to "作品$it", "main_image" to "/files/cover1.png",
                "path" to path, "type" to 1, "act" to 1, "city" to city)
        }
        return api("/api/user/my_videos", token, "status" to 1, "limit" to 100).getAsJsonObject("data").getAsJsonArray("data")
            .map { it.asJsonObject["id"].asInt.also { id -> StubServer.review(id, true) } }.also { published[token] = it }
    }

    /**
     * Windows that a test leaves open (popups) close, as they would with the process: a late reply could
     * otherwise lay one out while the next test's application is not yet made.
     */
    @After
    fun closeWindows() {
        val windows = WindowManagerGlobal.getInstance()
        windows.windowViews.toList().forEach { runCatching { windows.removeView(it, true) } }
    }

    /** Runs the main looper until [cond] holds; network replies arrive on other threads. */
    fun waitUntil(timeoutMs: Long = 30000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Logs in on the server and stores the token and user as the app's login does. */
    fun loginAs(mobile: String): String {
        val token = StubServer.login(mobile)
        SPStaticUtils.put(TOKEN, token)
        val me = OkHttpClient().newCall(
            Request.Builder().url(StubServer.baseUrl + "/api/user/me").header("token", token)
                .post(FormBody.Builder().build()).build()
        ).execute().use { it.body!!.string() }
        SPStaticUtils.put(USER_INFO_ME, com.google.gson.JsonParser.parseString(me).asJsonObject.get("data").toString())
        return token
    }

    /** Text of the latest toast (utilcodex puts it in a custom view). */
    fun lastToast(): String? {
        val toast = ShadowToast.getLatestToast() ?: return null
        return ShadowToast.getTextOfLatestToast()
            ?: toast.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }
}
