/*
 * Describes one report category by id, name and an integer weigh value.
 */
package com.melterio.bbxwj.entity

data class ReportType(
    val id: Int,
    val name: String,
    val weigh: Int
)
