package com.ez.kotlin.cameraX.listener

import java.io.File

/** One shared holder of the caller's listeners; a null listener is not used. */
class EventListenerManager private constructor() {

    // 处理（上传）拍摄结果
    var onUpLoadListener: OnUpLoadListener? = null

    // 自定义图库选择
    var onGallerySelListener: OnGallerySelListener? = null

    interface OnUpLoadListener {
        /** Returns false when processing failed. */
        suspend fun onProcessed(file: File): Boolean
    }

    interface OnGallerySelListener {
        /** Returns a file path or a content uri, or null. */
        suspend fun onGallerySel(): String?
    }

    companion object {
        val instance: EventListenerManager by lazy { EventListenerManager() }
    }
}
