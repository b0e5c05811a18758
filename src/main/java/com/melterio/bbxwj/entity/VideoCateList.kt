/*
 * Video category given as an id paired with a name.
 */
package com.melterio.bbxwj.entity

data class VideoCateList(
    val id: Int,
    val name: String
)
