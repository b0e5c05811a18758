// Stand-in for com.zhihu.matisse.Matisse and SelectionCreator (Matisse is served only by
// jitpack/jcenter). forResult(code) starts the system picker (ACTION_GET_CONTENT with the chosen
// MIME types) from the activity or fragment given to from(), so the result comes back to that
// caller's onActivityResult; obtainPathResult(data) turns the returned Uris into file paths.
package com.zhihu.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import com.zhihu.matisse.engine.ImageEngine
import java.io.File

class Matisse private constructor(private val activity: Activity?, private val fragment: Fragment?) {

    fun choose(mimeTypes: Set<MimeType>): SelectionCreator = SelectionCreator(this, mimeTypes)

    internal fun startForResult(intent: Intent, requestCode: Int) {
        val context = activity ?: fragment!!.requireContext()
        appContext = context.applicationContext
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity!!.startActivityForResult(intent, requestCode)
    }

    companion object {
        private var appContext: Context? = null

        @JvmStatic
        fun from(activity: Activity) = Matisse(activity, null)

        @JvmStatic
        fun from(fragment: Fragment) = Matisse(null, fragment)

        /**
         * The picked files' paths: file Uris give their path; content Uris give the file the
         * provider names, else a copy of the content in the cache directory.
         */
        @JvmStatic
        fun obtainPathResult(data: Intent?): List<String> {
            data ?: return emptyList()
            val uris = mutableListOf<Uri>()
            data.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(uris::add) }
            data.data?.takeIf { it !in uris }?.let(uris::add)
            return uris.mapNotNull(::pathOf)
        }

        private fun pathOf(uri: Uri): String? {
            if (uri.scheme == null || uri.scheme == "file") return uri.path
            val context = appContext ?: return null
            val resolver = context.contentResolver
            runCatching {
                resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                    if (c.moveToFirst()) c.getString(0)?.takeIf { File(it).canRead() }?.let { return it }
                }
            }
            return runCatching {
                val dir = File(context.cacheDir, "matisse").apply { mkdirs() }
                val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "pick"
                val file = File(dir, "${System.currentTimeMillis()}_$name")
                resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                file.path
            }.getOrNull()
        }
    }
}

/** The chain after Matisse.choose(); forResult ends it. */
class SelectionCreator internal constructor(private val matisse: Matisse, private val mimeTypes: Set<MimeType>) {
    private var maxSelectable = 1

    fun countable(countable: Boolean): SelectionCreator = this

    fun maxSelectable(maxSelectable: Int): SelectionCreator = apply { this.maxSelectable = maxSelectable }

    fun imageEngine(imageEngine: ImageEngine): SelectionCreator = this

    fun theme(@StyleRes themeId: Int): SelectionCreator = this

    fun forResult(requestCode: Int) {
        val names = mimeTypes.map { it.mimeTypeName }
        val groups = names.map { it.substringBefore('/') }.distinct()
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (groups.size == 1) "${groups[0]}/*" else "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, names.toTypedArray())
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
        matisse.startForResult(intent, requestCode)
    }
}
