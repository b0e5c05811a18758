/*
 * Holds one page of items in a mutable list that starts empty, next to an integer total.
 */
package com.melterio.bbxwj.entity

data class Data2Page<T>(
    val list: MutableList<T> = mutableListOf(), val total: Int
)
