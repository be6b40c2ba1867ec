/*
 * Robolectric tests of choosing an image from the gallery. Without a gallery listener the viewer
 * opens PictureSelector and previews the chosen path; with one, it uses the path or content uri
 * the listener returns. Bad paths are checked through code 65537 for an empty path and 65538 for a
 * file not obtained, plus the toast shown when the error is left unhandled.
 */
package com.ez.kotlin.cameraX

import android.net.Uri
import android.view.View
import com.ez.kotlin.cameraX.listener.EventListenerManager
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GalleryTest : ViewerTestBase() {

    /**
     * Installs a listener returning path, starts the pick and runs the main looper so the suspend
     * call completes.
     */
    private fun selectThrough(path: String?) {
        EventListenerManager.instance.onGallerySelListener = object : EventListenerManager.OnGallerySelListener {
            override suspend fun onGallerySel() = path
        }
        viewer.onGallerySel()
        idle()
    }

    @Test
    fun builtInPickerPreviewsTheChosenFile() {
        start()
        viewer.onGallerySel()
        assertNotNull(shadowOf(activity).nextStartedActivity)
        val chosen = File(activity.cacheDir, "chosen.jpg").apply { writeBytes(byteArrayOf(1)) }
        val picked = LocalMedia().apply { path = chosen.path }
        // The picker activity is never run, so the result goes straight to the callback
        // PictureSelector keeps in its selector config.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(picked))
        idle()
        assertTrue(viewer.isGalleryPreview())
        assertEquals(listOf(View.GONE, View.VISIBLE), visibility())
    }

    @Test
    fun listenerContentUriIsCopiedAndConfirmForwardsIt() {
        val uri = Uri.parse("content://photos/1")
        // The resolver serves these three bytes for the uri, and the file given to onFinish must
        // hold them.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(7, 8, 9)))
        start()
        selectThrough(uri.toString())
        assertTrue(viewer.isGalleryPreview())
        viewer.onConfirmFinish(activity)
        idle()
        assertArrayEquals(byteArrayOf(7, 8, 9), finished!!.second.readBytes())
    }

    @Test
    fun emptyOrUnreadablePathsReportTheirCodes() {
        start()
        selectThrough("")
        assertEquals("The image could not be read", ShadowToast.getTextOfLatestToast())
        isErrorHandled = true
        selectThrough("content://photos/missing")
        assertEquals(listOf<Any>(65537, 65538), events)
        // Only the first error toasts; once isErrorHandled is true the second shows none, and the
        // viewer never enters gallery preview.
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(viewer.isGalleryPreview())
    }
}
