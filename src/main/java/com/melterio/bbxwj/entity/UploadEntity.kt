/*
 * Holds two url strings, url and fullurl.
 */
package com.melterio.bbxwj.entity

data class UploadEntity(
    val fullurl: String,
    val url: String
)
