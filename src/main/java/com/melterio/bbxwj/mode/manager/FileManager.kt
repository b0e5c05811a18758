/*
 * Resolves the app's disk cache folders and creates them on demand. getDiskCacheDirectory picks a
 * base folder: an app-specific "Cache" folder on shared storage when it is mounted and usable,
 * otherwise the context's internal cache folder, and as a last resort a path built from the
 * package name. The four public helpers each resolve that base again on every call and return a
 * named subfolder under it.
 */
package com.melterio.bbxwj.mode.manager

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * 获取磁盘缓存目录
 */
private const val DISK_CACHE_DIR_NAME_PLAY = "Play"
/**
 * The base folder is looked up again on every call, so the subfolder follows a switch between
 * external and internal storage. The subfolder is created when missing and returned whether or not
 * creation succeeded.
 */
fun getDiskCacheDirectoryPlay(context: Context): File {
    val cacheDir = File(getDiskCacheDirectory(context),DISK_CACHE_DIR_NAME_PLAY)
    if (!cacheDir.exists()) cacheDir.mkdirs()
    return cacheDir
}

private const val DISK_CACHE_DIR_NAME_SHOOT = "Shoot"
fun getDiskCacheDirectoryShoot(context: Context): File {
    val cacheDir = File(getDiskCacheDirectory(context),DISK_CACHE_DIR_NAME_SHOOT)
    if (!cacheDir.exists()) cacheDir.mkdirs()
    return cacheDir
}

private const val DISK_CACHE_DIR_NAME_VIDEO = "Video"
fun getDiskCacheDirectoryVideo(context: Context): File {
    val cacheDir = File(getDiskCacheDirectory(context),DISK_CACHE_DIR_NAME_VIDEO)
    if (!cacheDir.exists()) cacheDir.mkdirs()
    return cacheDir
}

private const val DISK_CACHE_DIR_NAME_BITMAP = "Bitmap"
fun getDiskCacheDirectoryBitmap(context: Context): File {
    val cacheDir = File(getDiskCacheDirectory(context),DISK_CACHE_DIR_NAME_BITMAP)
    if (!cacheDir.exists()) cacheDir.mkdirs()
    return cacheDir
}


/**
 * The checks run from most to least preferred. Each later branch runs only while cache is still
 * null, so the first usable folder wins.
 */
fun getDiskCacheDirectory(context: Context): File {
    var cache: File? = null
    // Any state but mounted skips external storage.
    if (Environment.MEDIA_MOUNTED == getExternalStorageState()) {
        cache = getExternalCacheDir(context)
    }
    if (cache == null) {
        cache = context.cacheDir
    }
    if (cache == null) {
        cache = File("/data/data/" + context.packageName + "/cache/")
    }
    return cache
}

private fun getExternalStorageState(): String? {
    // A NullPointerException from the platform call is caught here rather than reaching callers,
    // and the storage counts as not mounted.
    return try {
        Environment.getExternalStorageState()
    } catch (e: NullPointerException) {
        ""
    }
}

/**
 * getExternalFilesDir is asked for the "Cache" type, so the folder sits in the app's own area on
 * shared storage.
 */
private fun getExternalCacheDir(context: Context): File? {
    val file = context.getExternalFilesDir("Cache")
    // Returns null when shared storage is unavailable, or when the folder is absent and cannot be
    // created, so the caller falls back to internal storage.
    if (file == null || !file.exists() && !file.mkdirs()) { //判断文件是否存在
        return null
    }
    return file
}
