/*
 * A ViewPager that takes no touch input. Both touch hooks return false, so swipes never move a
 * page and touches go on to the page's children. Pages change only through setCurrentItem. The
 * one-argument form animates according to the flag set by setScrollAnim, which is true by default,
 * and the two-argument form is left as it is.
 */
package com.module.lemlin.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that ignores swipes; pages change only through setCurrentItem, smoothly unless setScrollAnim(false).
 */
class NoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var isScrollAnim = true

    fun setScrollAnim(isScrollAnim: Boolean) {
        this.isScrollAnim = isScrollAnim
    }

    override fun setCurrentItem(item: Int) {
        // The caller's one-argument call becomes a two-argument call carrying the stored animation
        // flag.
        super.setCurrentItem(item, isScrollAnim)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false

    override fun onTouchEvent(ev: MotionEvent?): Boolean = false
}
