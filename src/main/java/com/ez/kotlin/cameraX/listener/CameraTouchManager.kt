/*
 * Turns touches on the preview into camera commands. Every event goes to the scale detector first,
 * and reaches the tap detector only while no pinch is in progress. A pinch multiplies the current
 * ratio from zoomState by the gesture's scale factor and keeps it within the camera's range. A
 * single tap moves the focus frame, starts focus and metering at that point, and marks the frame
 * from the result on the main thread. Apart from the two detectors, the class holds no state.
 */
package com.ez.kotlin.cameraX.listener

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.camera.core.CameraControl
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.ZoomState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import com.ez.kotlin.cameraX.view.FocusImageView

/**
 * Installed on the preview: a tap focuses and meters at the point and drives the focus frame
 * from the result; a pinch scales the current zoom ratio, kept within the camera's range.
 */
class CameraTouchManager(
    context: Context, private val focusView: FocusImageView, private val cameraControl: CameraControl,
    private val meteringPointFactory: MeteringPointFactory, private val zoomState: LiveData<ZoomState>
) : View.OnTouchListener {

    // 双指缩放
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Example: at ratio 2.0 a scale factor of 1.5 asks for 3.0, which becomes 2.5 if that is
        // the maximum. Before zoomState has a value, the pinch does nothing but is still consumed.
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomState.value?.apply {
                cameraControl.setZoomRatio((zoomRatio * detector.scaleFactor).coerceIn(minZoomRatio, maxZoomRatio))
            }
            return true
        }
    })

    // 单击聚焦
    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onFocus(e.x, e.y)
            return true
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) tapDetector.onTouchEvent(event)
        return true
    }

    /**
     * The frame is shown before the request starts, so it appears at once even when the result
     * comes late.
     */
    private fun onFocus(x: Float, y: Float) {
        focusView.startFocus(x, y)
        val action = FocusMeteringAction.Builder(meteringPointFactory.createPoint(x, y)).build()
        val future = cameraControl.startFocusAndMetering(action)
        future.addListener({
            // A failed or cancelled focus shows as a failure
            val isSuccess = try { future.get().isFocusSuccessful } catch (e: Exception) { false }
            if (isSuccess) focusView.onFocusSuccess() else focusView.onFocusFailed()
        }, ContextCompat.getMainExecutor(focusView.context))
    }
}
