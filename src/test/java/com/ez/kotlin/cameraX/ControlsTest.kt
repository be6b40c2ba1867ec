/*
 * Robolectric tests of the viewer's controls: the flash cycle with the lens toggle, tap to focus,
 * pinch to zoom, and the torch lit around a photo in a dark scene. Gestures are sent as built
 * MotionEvents, and torch, zoom and lens are read back from the cameraInfo currently bound.
 * Reflection swaps in a recording cameraControl and reaches the analyzer inside ImageAnalysis. The
 * proxy helper builds interface instances that answer each call from the method name alone.
 */
package com.ez.kotlin.cameraX

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageProxy
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.TorchState
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import com.ez.kotlin.cameraX.listener.CameraTouchManager
import com.ez.kotlin.cameraX.view.Camera2Viewer
import com.ez.kotlin.cameraX.view.FocusImageView
import java.util.concurrent.TimeUnit
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class ControlsTest : ViewerTestBase() {

    /**
     * These read the camera bound at the time of the call, so they follow a lens toggle.
     */
    private fun camera() = field<CameraInfo>("cameraInfo")

    private fun torch() = camera().torchState.value

    private fun zoom() = camera().zoomState.value!!.zoomRatio

    /** One finger down, a second one at span 100, then moved apart to 200 and to 200 * factor. */
    private fun pinch(view: View, factor: Float) {
        // Both pointers sit on a line at y 200, centred on x 200 with half the span to each side:
        // span 100 puts them at 150 and 250.
        val time = SystemClock.uptimeMillis()
        fun send(action: Int, span: Float, count: Int = 2) = view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count,
            Array(count) { MotionEvent.PointerProperties().apply { id = it } },
            Array(count) { MotionEvent.PointerCoords().apply { x = 200f + span * (it - 0.5f); y = 200f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        send(MotionEvent.ACTION_DOWN, 100f, 1)
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f)
        // The test expects only the step from 200 to 200 times factor to count, so factor 2 from
        // ratio 1 gives 2.
        send(MotionEvent.ACTION_MOVE, 200f)
        send(MotionEvent.ACTION_MOVE, 200f * factor)
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f * factor)
        send(MotionEvent.ACTION_UP, 0f, 1)
        idle()
    }

    @Test
    fun flashCyclesAndItsModeSurvivesTheLensToggle() {
        start()
        // Each toggle steps the flash mode and reports it, giving 1, 2, 0, 1 in events: the torch
        // goes ON after the first toggle and OFF after the second.
        viewer.onFlashToggle()
        idleUntil { torch() == TorchState.ON }
        viewer.onFlashToggle()
        idleUntil { torch() == TorchState.OFF }
        viewer.onFlashToggle()
        viewer.onFlashToggle()
        // The lens reports go front 0, then back 1. After the return to the back lens, the flash
        // mode ON still holds and the torch lights again.
        viewer.onCameraToggle()
        idle()
        assertEquals(CameraSelector.LENS_FACING_FRONT, camera().lensFacing)
        assertTrue(isBound())
        viewer.onCameraToggle()
        idleUntil { torch() == TorchState.ON }
        assertEquals(CameraSelector.LENS_FACING_BACK, camera().lensFacing)
        assertEquals(ImageCapture.FLASH_MODE_ON, field<ImageCapture>("imageCapture").flashMode)
        assertEquals(listOf("flash 1", "flash 2", "flash 0", "flash 1", "lens 0", "lens 1"), events)
    }

    @Test
    fun tapShowsTheFocusFrameAndPinchZoomsWithinRange() {
        start()
        val preview = viewer.getChildAt(0)
        val focusView = viewer.findViewById<FocusImageView>(R.id.focus_view)!!
        tap(preview)
        assertEquals(View.VISIBLE, focusView.visibility)
        assertEquals(100f, focusView.x + focusView.layoutParams.width / 2f)
        assertEquals(150f, focusView.y + focusView.layoutParams.height / 2f)

        pinch(preview, 2f)
        assertEquals(2f, zoom(), 0.01f)
        pinch(preview, 4f)
        // A zero tolerance on 4 means the request of 2 times 4 was clamped by coerceIn to the
        // camera's maximum ratio.
        assertEquals(4f, zoom(), 0f)

        // After a lens toggle the pinch zooms the camera now bound
        viewer.onCameraToggle()
        idle()
        pinch(preview, 2f)
        assertEquals(CameraSelector.LENS_FACING_FRONT, camera().lensFacing)
        assertEquals(2f, zoom(), 0.01f)
    }

    @Test
    fun focusResultMarksTheFrameThenHidesIt() {
        val focusView = viewer.findViewById<FocusImageView>(R.id.focus_view)!!
        for (isSuccess in listOf(true, false)) {
            // The stand-in gives no capture results, so a camera control hands in the result
            val control = proxy<CameraControl> {
                // Every CameraControl call gets this future: a successful result in the first
                // round, an exception in the second, which the manager shows as a failed focus.
                CallbackToFutureAdapter.getFuture { if (isSuccess) it.set(FocusMeteringResult.create(true)) else it.setException(Exception()) }
            }
            val factory = SurfaceOrientedMeteringPointFactory(1f, 1f)
            tap(focusView, CameraTouchManager(activity, focusView, control, factory, MutableLiveData()))
            idle()
            val look = if (isSuccess) R.drawable.focus_success else R.drawable.focus_failed
            assertEquals(look, shadowOf(focusView.drawable).createdFromResId)
            // One second of looper time runs the frame's delayed hide.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals(View.INVISIBLE, focusView.visibility)
        }
    }

    @Test
    fun darkFrameLightsTheTorchAroundAnAutoFlashPhoto() {
        start()
        // The torch state is posted from the camera thread, where an ON followed by an OFF can merge,
        // so the calls are read where the viewer hands them to the camera's own control
        val control = field<CameraControl>("cameraControl")
        val torchCalls = mutableListOf<Any?>()
        // Each call is forwarded to the real control, and the arguments of enableTorch are
        // recorded in order.
        Camera2Viewer::class.java.getDeclaredField("cameraControl").apply { isAccessible = true }.set(viewer,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraControl::class.java)) { _, method, args ->
                if (method.name == "enableTorch") torchCalls += args[0]
                method.invoke(control, *args.orEmpty())
            })
        // Each name is searched up the class chain, first on ImageAnalysis and then on the object
        // found there, reaching the analyzer the viewer set.
        var internal: Any = field<ImageAnalysis>("imageAnalysis")
        for (name in listOf("mImageAnalysisAbstractAnalyzer", "mSubscribedAnalyzer")) {
            internal = generateSequence<Class<*>>(internal.javaClass) { it.superclass }
                .firstNotNullOf { type -> type.declaredFields.find { it.name == name } }.apply { isAccessible = true }.get(internal)
        }
        val analyzer = internal as ImageAnalysis.Analyzer
        var closedFrames = 0
        // A frame whose single plane buffer holds the given luma bytes; close is counted to check
        // that every frame is released.
        fun frame(vararg luma: Int) = proxy<ImageProxy> { method ->
            if (method == "close") closedFrames++ else arrayOf(proxy<ImageProxy.PlaneProxy> { ByteBuffer.wrap(luma.map { it.toByte() }.toByteArray()) })
        }
        // Unsigned bytes: a mean of 100, then of 30
        analyzer.analyze(frame(200, 0))
        // The viewer's threshold for isEnvironmentDark lies somewhere between a mean of 30 and a
        // mean of 100.
        assertFalse(field("isEnvironmentDark"))
        analyzer.analyze(frame(0, 60))
        assertTrue(field("isEnvironmentDark"))
        assertEquals(2, closedFrames)

        viewer.takePhoto()
        // The main thread is not held while the torch is lit: the photo comes a second later
        assertEquals(listOf(true), torchCalls)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After that second the torch has been switched off once, so the calls read true, then
        // false.
        assertEquals(listOf(true, false), torchCalls)
        idleUntil { torch() == TorchState.OFF }
    }

    /**
     * A DOWN and an UP at (100, 150). With no listener the events go through the view's dispatch,
     * so the viewer's own touch handling receives them.
     */
    private fun tap(view: View, listener: View.OnTouchListener? = null) {
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(0, 0, action, 100f, 150f, 0)
            if (listener == null) view.dispatchTouchEvent(event) else listener.onTouch(view, event)
        }
    }

    /**
     * Arguments are ignored; crossinline lets the lambda run inside the proxy's invocation
     * handler.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T
}
