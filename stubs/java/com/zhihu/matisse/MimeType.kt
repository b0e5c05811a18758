// Stand-in for com.zhihu.matisse.MimeType (Matisse is served only by jitpack/jcenter): the MIME
// types a pick may return, grouped as the callers ask for them.
package com.zhihu.matisse

enum class MimeType(val mimeTypeName: String) {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp"),
    WEBP("image/webp"),
    MPEG("video/mpeg"),
    MP4("video/mp4"),
    QUICKTIME("video/quicktime"),
    THREEGPP("video/3gpp"),
    MKV("video/x-matroska"),
    WEBM("video/webm"),
    AVI("video/avi");

    companion object {
        @JvmStatic
        fun ofImage(): Set<MimeType> = setOf(JPEG, PNG, GIF, BMP, WEBP)

        @JvmStatic
        fun ofVideo(): Set<MimeType> = setOf(MPEG, MP4, QUICKTIME, THREEGPP, MKV, WEBM, AVI)
    }
}
