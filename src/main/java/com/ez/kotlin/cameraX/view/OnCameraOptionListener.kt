package com.ez.kotlin.cameraX.view

import android.graphics.Bitmap
import java.io.File

/** Set by the caller on Camera2Viewer.onCameraOptionListener. */
interface OnCameraOptionListener {

    // 闪光灯模式切换
    fun onFlashChanged(flashMode: Int)

    // 镜头切换
    fun onCameraChanged(lensFacing: Int)

    /** Returns true when the caller handled the error, so the viewer shows no toast. */
    fun onError(e: CameraException): Boolean

    // 拍摄完成
    fun onFinish(bitmap: Bitmap?, file: File)
}
