/*
 * Robolectric tests of Camera2Viewer's layout, binding and state switching, built on a base class
 * that the capture, control and gallery tests share. ViewerTestBase builds an activity and
 * installs CameraStandIn. It places a viewer whose listeners log every callback into events, and
 * after each test it clears the shared EventListenerManager and shuts the camera provider down.
 * Camera work returns from background threads, so tests poll with idleUntil and read the viewer's
 * private fields by reflection to see what is bound.
 */
package com.ez.kotlin.cameraX

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.ez.kotlin.cameraX.data.ViewState
import com.ez.kotlin.cameraX.listener.EventListenerManager
import com.ez.kotlin.cameraX.view.Camera2Viewer
import com.ez.kotlin.cameraX.view.CameraException
import com.ez.kotlin.cameraX.view.FocusImageView
import com.ez.kotlin.cameraX.view.OnCameraOptionListener
import com.ez.kotlin.cameraX.view.OnCameraStateChangedListener
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import stubs.CameraStandIn
import stubs.ShadowPreviewView

/**
 * ShadowPreviewView takes PreviewView's place under Robolectric. Native graphics mode gives
 * bitmaps real pixels, which the capture tests read back with getPixel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPreviewView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
open class ViewerTestBase {

    lateinit var activity: AppCompatActivity
    lateinit var viewer: Camera2Viewer

    // What the caller's listeners were told
    val events = mutableListOf<Any>()
    /**
     * What onError returns; a test sets it to true so the viewer shows no toast for the error.
     */
    var isErrorHandled = false
    /**
     * The bitmap and file from the last onFinish; it stays null when the viewer never finishes.
     */
    var finished: Pair<Bitmap?, File>? = null

    @Before
    fun setUp() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // AppCompatActivity needs an AppCompat theme, and it has to be set before setup creates
        // the activity.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        activity = controller.setup().get()
        CameraStandIn.install(activity)
        viewer = Camera2Viewer(activity)
        activity.setContentView(viewer)
        viewer.onCameraOptionListener = object : OnCameraOptionListener {
            override fun onFlashChanged(flashMode: Int) { events += "flash $flashMode" }
            override fun onCameraChanged(lensFacing: Int) { events += "lens $lensFacing" }
            override fun onError(e: CameraException): Boolean { events += e.code; return isErrorHandled }
            override fun onFinish(bitmap: Bitmap?, file: File) { finished = bitmap to file }
        }
        viewer.onCameraStateChanged = object : OnCameraStateChangedListener {
            override fun onChanged(viewState: ViewState) { events += viewState }
        }
        // Past the debounce of PictureSelector's picker and toasts
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        idle()
    }

    @After
    fun tearDown() {
        // The listeners live in a process-wide singleton, so a test's upload or gallery listener
        // would otherwise reach the next test.
        EventListenerManager.instance.apply { onUpLoadListener = null; onGallerySelListener = null }
        val provider = ProcessCameraProvider.getInstance(activity)
        // getInstance completes asynchronously; waiting keeps get from blocking on an unfinished
        // future, and the final idle runs whatever the shutdown posts.
        idleUntil { provider.isDone }
        provider.get().shutdownAsync()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the camera's background work has come back. */
    fun idleUntil(condition: () -> Boolean) {
        // Up to 101 rounds of idling with 50 ms sleeps, about five seconds in all, before the test
        // fails.
        for (i in 0..100) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    fun start() {
        viewer.startCamera(activity)
        // start returns only once all three use cases are bound, so tests can act on the camera
        // right away.
        idleUntil { isBound() }
    }

    /** The viewer's own state, read as the camera sees it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T = Camera2Viewer::class.java.getDeclaredField(name).run { isAccessible = true; get(viewer) as T }

    /**
     * Bound means cameraInfo is set and preview, imageCapture and imageAnalysis are each bound to
     * the provider. A null cameraInfo returns false before any use case field is read.
     */
    fun isBound(): Boolean {
        if (field<CameraInfo?>("cameraInfo") == null) return false
        val provider = ProcessCameraProvider.getInstance(activity).get()
        return listOf("preview", "imageCapture", "imageAnalysis").all { provider.isBound(field<UseCase>(it)) }
    }

    /**
     * Visibility of child 0, the PreviewView, and child 1, the result view; the focus overlay at
     * child 2 is left out.
     */
    fun visibility() = (0..1).map { viewer.getChildAt(it).visibility }
}

class Camera2ViewerTest : ViewerTestBase() {

    @Test
    fun showsPreviewHiddenResultAndFocusOverlay() {
        // Three children: the preview, the result view hidden as GONE, and an overlay whose focus
        // frame starts invisible.
        assertEquals(3, viewer.childCount)
        assertTrue(viewer.getChildAt(0) is PreviewView)
        assertEquals(View.GONE, viewer.getChildAt(1).visibility)
        val focusView = viewer.getChildAt(2).findViewById<View>(R.id.focus_view)
        assertTrue(focusView is FocusImageView)
        assertEquals(View.INVISIBLE, focusView.visibility)
    }

    @Test
    fun startBindsBackLensAndMuteInitUnbindsUntilStart() {
        // onMuteInit sets cameraInfo but leaves the use cases unbound until startCamera, which
        // binds the back lens.
        viewer.onMuteInit(activity)
        idleUntil { field<CameraInfo?>("cameraInfo") != null }
        assertFalse(isBound())
        start()
        assertTrue(isBound())
        assertEquals(CameraSelector.LENS_FACING_BACK, field<CameraInfo>("cameraInfo").lensFacing)
    }

    @Test
    fun stateChangesShowPreviewOrResultAndTellTheListener() {
        val mask = FrameLayout(activity)
        viewer.onBindMaskView(mask)
        // Each state is reported once and in order. Ending on PROCESSING shows the result view and
        // hides the preview; LOCATING reverses that and leaves the mask visible.
        for (state in ViewState.values()) viewer.onStateChange(state)
        assertEquals(ViewState.values().toList(), events)
        assertEquals(listOf(View.GONE, View.VISIBLE), visibility())
        viewer.onStateChange(ViewState.LOCATING)
        assertEquals(listOf(View.VISIBLE, View.GONE), visibility())
        assertEquals(View.VISIBLE, mask.visibility)
    }

    @Test
    fun resetRebindsReleaseAndDestroyUnbind() {
        start()
        // Release unbinds, and reset binds again with TAKING as the only reported state. Destroy
        // unbinds and shuts down the camera executor.
        viewer.onCameraRelease()
        assertFalse(isBound())
        viewer.onResetCamera()
        assertTrue(isBound())
        assertEquals(listOf(ViewState.TAKING), events)
        viewer.onDestroy()
        assertFalse(isBound())
        assertTrue(field<ExecutorService>("cameraExecutor").isShutdown)
    }
}
