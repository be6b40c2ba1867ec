package com.ez.kotlin.cameraX.data

/**
 * Set by the caller through Camera2Viewer.onBuildOption. A saved photo goes to
 * Pictures/<folderName>, named title[_des]_yyyyMMdd_HHmmss.
 */
data class OptionSetting(
    // 相册文件夹
    var folderName: String? = null,
    // 文件标题
    var titleName: String? = null,
    // 文件描述
    var imageDes: String? = null,
    // 连续拍摄
    var isContinuousCapture: Boolean = false
)
