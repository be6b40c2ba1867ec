package com.ez.kotlin.cameraX.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.ez.kotlin.cameraX.R

/**
 * The focus frame: shown centred on the tapped point while focusing, then marked success or
 * failure and hidden a second later.
 */
class FocusImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    // 隐藏聚焦框
    private val hide = Runnable { visibility = INVISIBLE }

    fun startFocus(x: Float, y: Float) {
        removeCallbacks(hide)
        this.x = x - layoutParams.width / 2f
        this.y = y - layoutParams.height / 2f
        setImageResource(R.drawable.focus_focusing)
        visibility = VISIBLE
    }

    fun onFocusSuccess() = onFocusEnd(R.drawable.focus_success)

    fun onFocusFailed() = onFocusEnd(R.drawable.focus_failed)

    private fun onFocusEnd(resId: Int) {
        setImageResource(resId)
        postDelayed(hide, 1000)
    }
}
