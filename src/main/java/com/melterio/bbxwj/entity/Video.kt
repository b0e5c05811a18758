/*
 * Video entry with id, title and path; main_image is its only nullable field.
 */
package com.melterio.bbxwj.entity

data class Video(
    val id: Int,
    val main_image: String?,
    val path: String,
    val title: String
)
