/*
 * Holds a customer hotline string that may be null, so readers must handle the null case.
 */
package com.melterio.bbxwj.entity

data class CommonPhone(
    val customer_hotline: String?
)
