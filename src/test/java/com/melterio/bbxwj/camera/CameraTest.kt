/*
 * Exercises recording and publishing under Robolectric. This covers MainActivity's record-button
 * gating, CameraActivity binding a camera, switching lens and timing a clip, the preview's retake
 * or use, gallery picking, and VideoEditingActivity's checks, uploads, ad fields, drafts and
 * edits. Outcomes are checked on screen and also on StubServer, through its HTTP API with the
 * user's token via api, myVideos and detail. Private state such as the bound Camera and the `by
 * lazy` popups is read by reflection, so those field names are part of what the tests depend on.
 * Video frames come from ShadowMediaMetadataRetriever; until a frame is added for a path the app
 * toasts "帧图为空！", which lets a test check that case first. RxJava 3 hooks set by a test are undone
 * by resetRx().
 */
package com.melterio.bbxwj.camera

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import com.blankj.utilcode.util.SPStaticUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melterio.bbxwj.AppTest
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.TOKEN
import com.melterio.bbxwj.entity.VideoDraft
import com.melterio.bbxwj.library.adapter.ScrollPickerAdapter
import com.melterio.bbxwj.library.view.ScrollPickerView
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.main.video.CameraActivity
import com.melterio.bbxwj.main.video.CameraPlayFragment
import com.melterio.bbxwj.main.video.CameraScreenFragment
import com.melterio.bbxwj.main.video.VideoEditingActivity
import com.melterio.bbxwj.main.video.VideoEditingFragment
import com.melterio.bbxwj.popup.BottomPickerPopup
import com.module.lemlin.view.DialogHintPopup
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import com.melterio.bbxwj.mode.manager.getDiskCacheDirectory
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.server.StubServer
import java.io.File
import java.time.Duration

class CameraTest : AppTest() {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * "137" plus eight random digits, so each test is a new user with no videos;
     * myVideos(...).single() relies on that.
     */
    private fun mobile() = "137" + (10000000..99999999).random()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * A 4×4 bitmap is enough for the app to have a frame.
     */
    private fun frame() = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

    /** The activity that [start] asked for, built from the intent it started. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> started(from: Activity): T {
        // Consumes the next started intent and builds the class it names; the cast to T is
        // unchecked, so a wrong T fails only where the result is used.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /**
     * A bare Activity to start screens from.
     */
    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * lastOrNull takes the most recently added fragment of that type.
     */
    private inline fun <reified T> FragmentActivity.fragment(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    /** A `by lazy` member of [owner] (the popups of VideoEditingFragment). */
    @Suppress("UNCHECKED_CAST")
    private fun <T> lazyOf(owner: Any, name: String): T =
        (owner.javaClass.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(owner) as Lazy<T>).value

    /**
     * A GET unless a form is given, in which case it is a POST of that form.
     */
    private fun api(token: String, path: String, form: Map<String, String>? = null): JsonObject {
        val request = Request.Builder().url(StubServer.baseUrl + path).header("token", token)
        form?.let { request.post(FormBody.Builder().apply { it.forEach { (k, v) -> add(k, v) } }.build()) }
        return OkHttpClient().newCall(request.build()).execute()
            .use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /**
     * Status 1 lists published videos awaiting review and status 4 lists drafts, as the draft
     * tests below show; up to 50 are read.
     */
    private fun myVideos(token: String, status: Int) =
        api(token, "/api/user/my_videos?status=$status&page=1&limit=50")
            .getAsJsonObject("data").getAsJsonArray("data").map { it.asJsonObject }

    private fun detail(token: String, id: Int) = api(token, "/api/video/detail?video_id=$id").getAsJsonObject("data")

    /**
     * Logs in as a new user and grants the four permissions the record button needs before waiting
     * for the camera to bind.
     */
    private fun openCamera(): CameraActivity {
        loginAs(mobile())
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        waitUntil { boundCamera(camera) != null }
        return camera
    }

    /**
     * Null while no CameraScreenFragment exists or before it has bound a camera.
     */
    private fun boundCamera(camera: CameraActivity): Camera? = camera.fragment<CameraScreenFragment>()
        ?.let { f -> CameraScreenFragment::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(f) as Camera? }

    /**
     * The preview receives the clip's path in its arguments.
     */
    private fun videoPathOf(play: CameraPlayFragment) = play.requireArguments().getString("EXTRA_NAME_PATH_VIDEO")!!

    /** Shoot, stop, and the path of the clip that the preview screen plays. */
    private fun record(camera: CameraActivity): String {
        click(camera, R.id.ivCameraShoot)
        // The facing button hides once recording starts, which marks the first tap as taken.
        waitUntil { camera.findViewById<View>(R.id.ivCameraFacing).visibility == View.GONE }
        click(camera, R.id.ivCameraShoot)
        // The second tap stops recording and opens the preview.
        waitUntil { camera.fragment<CameraPlayFragment>()?.view != null }
        return videoPathOf(camera.fragment<CameraPlayFragment>()!!)
    }

    /** VideoEditingActivity for a new clip, as the camera opens it, with the form shown. */
    private fun openEditing(): VideoEditingActivity {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // Placeholder bytes: only the files' names and paths are checked on the server.
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val cover = File(app.cacheDir, "clip.png").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        val from = host()
        VideoEditingActivity.openEditing(from, video.path, cover.path)
        val editing = started<VideoEditingActivity>(from)
        waitUntil { editing.fragment<VideoEditingFragment>()?.view != null }
        return editing
    }

    private fun form(editing: VideoEditingActivity) = editing.fragment<VideoEditingFragment>()!!

    /** Shows the picker behind [id] and confirms its first row. */
    private fun pickFirst(editing: VideoEditingActivity, id: Int, popup: String) {
        click(editing, id)
        val picker = lazyOf<BottomPickerPopup>(form(editing), popup)
        // Confirms without scrolling, so the first row is the one picked.
        picker.contentView.findViewById<View>(R.id.tvDialogPickerComplete).performClick()
    }

    private fun hint(editing: VideoEditingActivity) = lazyOf<DialogHintPopup>(form(editing), "hintPopup")

    /**
     * Null while the hint is not showing, so a wait on it keeps polling.
     */
    private fun hintText(editing: VideoEditingActivity) =
        hint(editing).takeIf { it.isShowing }?.contentView?.findViewById<TextView>(R.id.tvDialogHintMsg)?.text?.toString()

    private fun fillNewVideo(editing: VideoEditingActivity, description: String) {
        pickFirst(editing, R.id.tvVideoEditCate, "mBottomCatePopup")
        // The first rows are "搞笑" and "普通视频".
        assertEquals("搞笑", editing.findViewById<TextView>(R.id.tvVideoEditCate).text.toString())
        editing.findViewById<EditText>(R.id.etVideoEditDesc).setText(description)
        pickFirst(editing, R.id.tvVideoEditType, "mBottomTypePopup")
        assertEquals("普通视频", editing.findViewById<TextView>(R.id.tvVideoEditType).text.toString())
    }

    @Test
    fun recordButtonNeedsPermissionsAndLoginThenRecordsUpTo16Seconds() {
        SPStaticUtils.remove(TOKEN)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, R.id.ivMainVideoRecord)
        // Without the permissions, the button only toasts.
        waitUntil { lastToast() == "请到设置中开启相关权限" }
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)
        click(main, R.id.ivMainVideoRecord)
        // With the permissions but no token, it opens the login screen.
        assertEquals(AccessActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        loginAs(mobile())
        click(main, R.id.ivMainVideoRecord)
        val camera = started<CameraActivity>(main)
        waitUntil { boundCamera(camera) != null }
        // The camera binds with the back lens, and the facing button switches it to the front.
        assertEquals(CameraSelector.LENS_FACING_BACK, boundCamera(camera)!!.cameraInfo.lensFacing)

        click(camera, R.id.ivCameraFacing)
        assertEquals(CameraSelector.LENS_FACING_FRONT, boundCamera(camera)!!.cameraInfo.lensFacing)

        click(camera, R.id.ivCameraShoot)
        // The gallery button hides when recording starts.
        waitUntil { camera.findViewById<View>(R.id.ivCameraImage).visibility == View.GONE }
        // idleFor moves the looper clock, so the timer reads 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("00:03", camera.findViewById<TextView>(R.id.tvCameraDownTime).text.toString())
        // The timer stops the recording at 16 s, and the clip opens in the preview screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        waitUntil { camera.fragment<CameraPlayFragment>()?.view != null }
        assertTrue(File(videoPathOf(camera.fragment<CameraPlayFragment>()!!)).length() > 0)
        // Mounted storage without the app's own folder: clips go to the internal cache.
        ShadowEnvironment.setExternalStorageState("mounted")
        // With storage mounted but getExternalFilesDir returning null, getDiskCacheDirectory falls
        // back to the app's cacheDir.
        assertEquals(app.cacheDir, getDiskCacheDirectory(object : ContextWrapper(app) { override fun getExternalFilesDir(type: String?): File? = null }))
    }

    /**
     * Undoes the error handler and I/O scheduler set in
     * earlyTapLeavingAndRotationKeepTheCameraWorking.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun earlyTapLeavingAndRotationKeepTheCameraWorking() {
        loginAs(mobile())
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)
        // Only created and started, so the camera is not bound yet when the button is tapped.
        val c = Robolectric.buildActivity(CameraActivity::class.java).create().start()
        // A tap before the camera is bound records nothing and leaves the button ready.
        click(c.get(), R.id.ivCameraShoot)
        c.postCreate(null).resume().visible()
        waitUntil { boundCamera(c.get()) != null }
        // The early tap left the label at its idle text.
        assertEquals("点击录像", c.get().findViewById<TextView>(R.id.tvCameraDownTime).text.toString())
        // Back while the preview takes the clip's first frame.
        val errors = mutableListOf<Throwable>()
        // Collects errors that RxJava would otherwise send to its global handler.
        RxJavaPlugins.setErrorHandler { errors += it }
        // The I/O scheduler runs on the calling thread, so frame extraction happens inside the
        // click.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        ShadowMediaMetadataRetriever.addFrame(record(c.get()), 1, frame())
        click(c.get(), R.id.ivCameraVideoYes)
        // Popping the preview right after "use" must not leave a stream that errors.
        c.get().supportFragmentManager.popBackStackImmediate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Throwable>(), errors)
        // Rotation while recording: the old screen's countdown and clip end with it.
        click(c.get(), R.id.ivCameraShoot)
        // Recreating mid-recording, then 2 s of clock, lets the old screen's countdown fire if it
        // was not stopped; the new screen must still bind a camera.
        c.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil { boundCamera(c.get()) != null }
    }

    @Test
    fun previewRetakesOrUsesTheClipWithItsFirstFrame() {
        val camera = openCamera()
        record(camera)
        click(camera, R.id.ivCameraVideoNo)
        waitUntil { camera.fragment<CameraPlayFragment>() == null }
        // Retake removes the preview and resets the label.
        assertEquals("点击录像", camera.findViewById<TextView>(R.id.tvCameraDownTime).text.toString())

        val clip = record(camera)
        click(camera, R.id.ivCameraVideoYes)
        // No frame is registered for this clip yet.
        waitUntil { lastToast() == "帧图为空！" }
        ShadowMediaMetadataRetriever.addFrame(clip, 1, frame())
        click(camera, R.id.ivCameraVideoYes)
        // With a frame, the camera finishes and opens editing with the clip's path and a .png
        // cover.
        waitUntil { camera.isFinishing }
        val intent = shadowOf(camera).nextStartedActivity
        assertEquals(VideoEditingActivity::class.java.name, intent.component!!.className)
        assertEquals(clip, intent.getStringExtra("EXTRA_KEY_VIDEO_PATH"))
        assertTrue(File(intent.getStringExtra("EXTRA_KEY_BITMAP_PATH")!!).let { it.exists() && it.name.endsWith(".png") })
    }

    @Test
    fun galleryVideoGoesThroughThePickerToEditing() {
        val camera = openCamera()
        val picked = File(app.cacheDir, "picked.mp4").apply { writeBytes(ByteArray(64)) }
        val result = Intent().setData(Uri.fromFile(picked))
        click(camera, R.id.ivCameraImage)
        val pick = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("video/*", pick.type)
        // Delivers the picker's result as if a video had been chosen.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, result)
        waitUntil { lastToast() == "帧图为空！" }

        // Registered under the file's path, which the file URI carries.
        ShadowMediaMetadataRetriever.addFrame(picked.path, 1, frame())
        click(camera, R.id.ivCameraImage)
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        waitUntil { camera.isFinishing }
        val intent = shadowOf(camera).nextStartedActivity
        assertEquals(VideoEditingActivity::class.java.name, intent.component!!.className)
        assertEquals(picked.path, intent.getStringExtra("EXTRA_KEY_VIDEO_PATH"))
        assertTrue(File(intent.getStringExtra("EXTRA_KEY_BITMAP_PATH")!!).exists())
    }

    @Test
    fun publishValidatesThenUploadsCoverAndVideoAndAdds() {
        val token = loginAs(mobile())
        val editing = openEditing()
        // The llVideoEditYes row shows for a new clip.
        assertEquals(View.VISIBLE, editing.findViewById<View>(R.id.llVideoEditYes).visibility)
        click(editing, R.id.tvVideoEditUpload)
        // The checks run in order: category first, then description.
        waitUntil { lastToast() == "请选择视频分类" }
        pickFirst(editing, R.id.tvVideoEditCate, "mBottomCatePopup")
        click(editing, R.id.tvVideoEditUpload)
        waitUntil { lastToast() == "请输入视频描述" }

        fillNewVideo(editing, "第一条视频")
        click(editing, R.id.tvVideoEditUpload)
        // Up to 20 s for the cover and video uploads plus the add.
        waitUntil(20000) { hintText(editing) == "发布成功，请等待平台审核" }
        hint(editing).contentView.findViewById<View>(R.id.tvDialogHintConfirm).performClick()
        assertTrue(editing.isFinishing)
        val video = myVideos(token, 1).single()
        assertEquals("第一条视频", video["description"].asString)
        val saved = detail(token, video["id"].asInt)
        // cate_id 1 is the first row, "搞笑".
        assertEquals(1, saved["cate_id"].asInt)
        // The cover is uploaded under /uploads/, and the video path keeps the clip's file name.
        assertTrue(saved["main_image"].asString.contains("/uploads/") && saved["path"].asString.endsWith("clip.mp4"))
        // No test location is set, so the app's fallback city is sent.
        assertEquals("福州市", saved["city"].asString)
    }

    @Test
    fun merchantPublishesAnAdVideoWithLinkTitleAndImage() {
        // The seeded certified merchant may publish ad videos.
        val token = loginAs("13800000001")
        val editing = openEditing()
        val description = "广告视频" + (1000..9999).random()
        fillNewVideo(editing, description)
        click(editing, R.id.tvVideoEditType)
        val picker = lazyOf<BottomPickerPopup>(form(editing), "mBottomTypePopup")
        val rows = picker.contentView.findViewById<ScrollPickerView>(R.id.mScrollPickerView).adapter as ScrollPickerAdapter<*>
        // Selects the row tagged 1 directly on the adapter, which makes the type 2 ad video.
        rows.onSelected(View(app).apply { tag = 1 })
        picker.contentView.findViewById<View>(R.id.tvDialogPickerComplete).performClick()
        assertEquals(View.VISIBLE, editing.findViewById<View>(R.id.clVideoEditLink).visibility)
        click(editing, R.id.tvVideoEditUpload)
        // An ad needs a link title, then an image.
        waitUntil { lastToast() == "请输入链接标题" }
        editing.findViewById<EditText>(R.id.etVideoEditTitleLink).setText("立即报名")
        click(editing, R.id.tvVideoEditUpload)
        waitUntil { lastToast() == "请选择链接图片1" }

        // Storage permissions are needed before picking the link image.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        click(editing, R.id.ivVideoEditImageLink)
        val pick = shadowOf(editing).nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        val image = File(app.cacheDir, "link.png").apply { writeBytes(ByteArray(128)) }
        shadowOf(editing).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        click(editing, R.id.tvVideoEditUpload)
        waitUntil(20000) { hintText(editing) == "发布成功，请等待平台审核" }
        val id = myVideos(token, 1).single { it["description"].asString == description }["id"].asInt
        val saved = detail(token, id)
        assertEquals(2, saved["type"].asInt)
        assertEquals("立即报名", saved["adv_title"].asString)
        assertTrue(saved["adv_image"].asString.endsWith("link.png"))
    }

    @Test
    fun newVideoGoesToTheVideoDraftBox() {
        val token = loginAs(mobile())
        val editing = openEditing()
        fillNewVideo(editing, "草稿视频")
        // The draft button's picker saves to the draft box on its first row.
        pickFirst(editing, R.id.tvVideoEditBoxDraft, "mBottomDraftPopup")
        waitUntil(20000) { hintText(editing) == "已保存到视频草稿箱" }
        // The clip is in the status 4 list and absent from status 1.
        assertEquals("草稿视频", myVideos(token, 4).single()["description"].asString)
        assertTrue(myVideos(token, 1).isEmpty())
    }

    @Test
    fun editLoadsTheDetailThenSavesADraftAndReleases() {
        val token = loginAs(mobile())
        // Creates a draft (act 2) in 杭州市 straight on the server.
        api(token, "/api/video/add", mapOf("act" to "2", "cate_id" to "2", "description" to "旧描述",
            "main_image" to "/files/old.png", "path" to "/files/old.mp4", "type" to "1", "title" to "",
            "province" to "浙江省", "city" to "杭州市"))
        val id = myVideos(token, 4).single()["id"].asInt
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        val from = host()
        // The form is filled from the server's detail for this id, which is why the category shows
        // "美食" for cate_id 2.
        VideoEditingActivity.openModify(from, VideoDraft(0, "旧描述", id, "", "", "", 0, ""))
        val editing = started<VideoEditingActivity>(from)
        waitUntil { editing.fragment<VideoEditingFragment>()?.view != null }
        assertEquals("旧描述", editing.findViewById<EditText>(R.id.etVideoEditDesc).text.toString())
        assertEquals("美食", editing.findViewById<TextView>(R.id.tvVideoEditCate).text.toString())
        // The llVideoEditNot row shows when editing an existing video.
        assertEquals(View.VISIBLE, editing.findViewById<View>(R.id.llVideoEditNot).visibility)

        editing.findViewById<EditText>(R.id.etVideoEditDesc).setText("新描述")
        click(editing, R.id.tvVideoEditSave)
        waitUntil { hintText(editing) == "已保存草稿" }
        assertEquals("新描述", detail(token, id)["description"].asString)
        // The located area goes out with the form (this host has no location: the code's fallback).
        assertEquals("福州市", detail(token, id)["city"].asString)
        // Saving keeps the draft at status 4; releasing moves it to 1.
        assertEquals(4, detail(token, id)["status"].asInt)

        click(editing, R.id.tvVideoEditRelease)
        waitUntil { hintText(editing) == "修改成功，请等待平台审核" }
        assertEquals(1, detail(token, id)["status"].asInt)
        hint(editing).contentView.findViewById<View>(R.id.tvDialogHintConfirm).performClick()
        assertTrue(editing.isFinishing)
    }
}
