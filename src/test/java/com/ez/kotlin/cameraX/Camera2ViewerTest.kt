package com.ez.kotlin.cameraX

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.ez.kotlin.cameraX.view.Camera2Viewer
import com.ez.kotlin.cameraX.view.FocusImageView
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
import stubs.CameraStandIn
import stubs.ShadowPreviewView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPreviewView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
open class ViewerTestBase {

    lateinit var activity: AppCompatActivity
    lateinit var viewer: Camera2Viewer

    @Before
    fun setUp() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        activity = controller.setup().get()
        CameraStandIn.install(activity)
        viewer = Camera2Viewer(activity)
        activity.setContentView(viewer)
        idle()
    }

    @After
    fun tearDown() {
        ProcessCameraProvider.getInstance(activity).also { idle() }.get().shutdownAsync()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the camera's background work has come back. */
    fun idleUntil(condition: () -> Boolean) {
        for (i in 0..100) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    fun start() {
        viewer.startCamera(activity)
        idleUntil { isBound() }
    }

    /** The viewer's own state, read as the camera sees it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T = Camera2Viewer::class.java.getDeclaredField(name).run { isAccessible = true; get(viewer) as T }

    fun isBound(): Boolean {
        val provider = ProcessCameraProvider.getInstance(activity).get()
        if (field<CameraInfo?>("cameraInfo") == null) return false
        return listOf("preview", "imageCapture", "imageAnalysis").all { provider.isBound(field<UseCase>(it)) }
    }
}

class Camera2ViewerTest : ViewerTestBase() {

    @Test
    fun showsPreviewHiddenResultAndFocusOverlay() {
        assertEquals(3, viewer.childCount)
        assertTrue(viewer.getChildAt(0) is PreviewView)
        assertEquals(View.GONE, viewer.getChildAt(1).visibility)
        val focusView = viewer.getChildAt(2).findViewById<View>(R.id.focus_view)
        assertTrue(focusView is FocusImageView)
        assertEquals(View.INVISIBLE, focusView.visibility)
    }

    @Test
    fun startBindsBackLensAndMuteInitUnbindsUntilStart() {
        viewer.onMuteInit(activity)
        idleUntil { field<CameraInfo?>("cameraInfo") != null }
        assertFalse(isBound())
        start()
        assertTrue(isBound())
        assertEquals(CameraSelector.LENS_FACING_BACK, field<CameraInfo>("cameraInfo").lensFacing)
    }
}
