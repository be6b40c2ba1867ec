package com.ez.kotlin.cameraX.listener

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/** Hands each frame's mean luminance (0..255), read from the Y plane, to the listener. */
class BrightnessAnalyzer(private val listener: (Double) -> Unit) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        val buffer = image.planes[0].buffer
        val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
        // 平均亮度
        listener(data.map { it.toInt() and 0xFF }.average())
        image.close()
    }
}
