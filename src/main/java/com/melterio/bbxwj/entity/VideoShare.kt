/*
 * Immutable share details whose five fields are all required non-null strings.
 */
package com.melterio.bbxwj.entity

data class VideoShare(
    val description: String,
    val image: String,
    val sign: String,
    val title: String,
    val url: String
)
