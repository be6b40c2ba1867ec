package com.ez.kotlin.cameraX.view

/**
 * Handed to OnCameraOptionListener.onError. Codes: 65537 empty path, 65538 file not obtained,
 * 65539 save failed, 65540 processing failed.
 */
class CameraException(val code: Int, message: String?) : Exception(message)
