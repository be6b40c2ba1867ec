package com.ez.kotlin.cameraX.data

/** TAKING and LOCATING show the camera, PREVIEW and PROCESSING the result image. */
enum class ViewState {
    // 拍摄中
    TAKING,
    // 定位中
    LOCATING,
    // 预览
    PREVIEW,
    // 处理中
    PROCESSING
}
