/*
 * Describes one feedback type by integer id, image string, name and integer weigh.
 */
package com.melterio.bbxwj.entity

data class FeedbackType(
    val id: Int, val image: String, val name: String, val weigh: Int
)
