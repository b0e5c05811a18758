package com.melterio.bbxwj.entity

/**
 * One day of the user's statistics: date is "MM-dd", views the plays of the user's works that day.
 */
data class UserStat(
    val date: String,
    val views: Int
)
