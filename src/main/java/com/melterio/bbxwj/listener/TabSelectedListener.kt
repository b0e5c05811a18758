/*
 * A tab listener that marks the selected tab. On selection it builds a fresh TextView with the
 * given colour, 16sp, centred and fake-bold text, and sets it as the tab's custom view. On
 * unselect it clears the custom view, so the tab shows its default label again. Reselecting
 * changes nothing.
 */
package com.melterio.bbxwj.listener

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import androidx.annotation.ColorRes
import com.blankj.utilcode.util.ColorUtils
import com.google.android.material.tabs.TabLayout

/**
 * Draws the selected tab's text bold, 16sp and in [colorRes]; an unselected tab gets its default
 * style back.
 */
class TabSelectedListener(private val context: Context, @ColorRes private val colorRes: Int) :
    TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A new view is made on each selection and replaces any earlier custom view.
        val textView = TextView(context)
        textView.setTextColor(ColorUtils.getColor(colorRes))
        textView.textSize = 16F
        textView.gravity = Gravity.CENTER
        textView.paint.isFakeBoldText = true
        // The tab's text is copied at the moment of selection, so a later change to the tab's text
        // is not shown until it is selected again.
        textView.text = tab?.text
        tab?.customView = textView
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.customView = null
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }
}
