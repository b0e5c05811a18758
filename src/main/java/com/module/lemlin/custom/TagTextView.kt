/*
 * A TextView that puts tag badges before its text. setTextTag builds a spannable string in which
 * each tag is padded with a space on both sides. That padded span gets white text on a #FF4A6B
 * background, then one plain space follows as a gap, and the text is appended last. With no tags,
 * only the text is shown.
 */
package com.module.lemlin.custom

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView that shows tags, each as a coloured badge, before its text.
 */
class TagTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun setTextTag(text: String, tags: MutableList<String>) {
        val builder = SpannableStringBuilder()
        for (tag in tags) {
            val start = builder.length
            // For tags ["new"] and text "Hi", the result is " new " + " " + "Hi", and the badge
            // spans cover the first 5 characters.
            builder.append(" ").append(tag).append(" ")
            builder.setSpan(BackgroundColorSpan(Color.parseColor("#FF4A6B")), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(ForegroundColorSpan(Color.WHITE), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append(" ")
        }
        this.text = builder.append(text)
    }
}
