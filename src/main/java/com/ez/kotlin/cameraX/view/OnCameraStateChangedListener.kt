package com.ez.kotlin.cameraX.view

import com.ez.kotlin.cameraX.data.ViewState

/** Set by the caller on Camera2Viewer.onCameraStateChanged. */
interface OnCameraStateChangedListener {

    // 状态切换
    fun onChanged(viewState: ViewState)
}
