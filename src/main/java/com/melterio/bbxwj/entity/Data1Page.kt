/*
 * Describes one page of results by its current and last page numbers, its per-page size held as a
 * String, and a total, plus a mutable item list that starts empty.
 */
package com.melterio.bbxwj.entity

data class Data1Page<T>(
    val current_page: Int,
    var data: MutableList<T> = mutableListOf(),
    val last_page: Int,
    val per_page: String,
    val total: Int
)
