/*
 * Robolectric tests of the capture path. takePhoto grabs a frame, stamps the bound mask at left
 * bottom, shows it and unbinds. onConfirmFinish caches it as temp.jpg with location EXIF, inserts
 * it into MediaStore, runs the upload listener and calls onFinish; onLocalSave saves to the
 * gallery and toasts the folder. The shadow content resolver records inserts and serves registered
 * output streams, so the gallery bytes, name and path can be checked. Failures show up as the
 * codes logged in events and as toasts.
 */
package com.ez.kotlin.cameraX

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.ez.kotlin.cameraX.data.OptionSetting
import com.ez.kotlin.cameraX.data.ViewState
import com.ez.kotlin.cameraX.listener.EventListenerManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CaptureTest : ViewerTestBase() {

    /**
     * The uri the shadow resolver gives the first insert into the external images table, so a
     * stream registered on it receives the gallery copy.
     */
    private val galleryUri = Uri.parse("content://media/external/images/media/1")
    private val uploaded = mutableListOf<File>()

    /**
     * Installs an upload listener that records each file it gets and answers isSuccess.
     */
    private fun upload(isSuccess: Boolean) {
        EventListenerManager.instance.onUpLoadListener = object : EventListenerManager.OnUpLoadListener {
            override suspend fun onProcessed(file: File): Boolean { uploaded += file; return isSuccess }
        }
    }

    /**
     * Starts the camera, takes one photo and runs the main looper so the result is shown.
     */
    private fun takeFrame() {
        start()
        viewer.takePhoto()
        idle()
    }

    @Test
    fun takeStampsTheMaskAtLeftBottomShowsItAndUnbinds() {
        // A 40 by 20 red mask drawn at left bottom: the point (5, height minus 5) lies inside it,
        // while 25 px up or 45 px right fall outside on the blue frame.
        val mask = FrameLayout(activity).apply { setBackgroundColor(Color.RED); layout(0, 0, 40, 20) }
        viewer.onBindMaskView(mask)
        takeFrame()
        val photo = field<Bitmap>("resultImg")
        assertEquals(viewer.width, photo.width)
        assertEquals(Color.RED, photo.getPixel(5, photo.height - 5))
        assertEquals(Color.BLUE, photo.getPixel(5, photo.height - 25))
        assertEquals(Color.BLUE, photo.getPixel(45, photo.height - 5))
        assertEquals(listOf(View.GONE, View.VISIBLE), visibility())
        // Taking a photo unbinds the camera. The result view's drawable is set later, which is why
        // the test waits for it.
        assertFalse(isBound())
        idleUntil { (viewer.getChildAt(1) as ImageView).drawable != null }
    }

    @Test
    fun confirmCachesSavesToGalleryUploadsAndFinishes() {
        // Folder Demo with title and description gives Pictures/Demo and a name of title_des_
        // followed by 8 and then 6 digits.
        viewer.onBuildOption(OptionSetting("Demo", "title", "des"))
        viewer.onSaveLocationInfo(doubleArrayOf(31.5, 121.25) to "Shanghai")
        upload(true)
        val gallery = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(galleryUri, gallery)
        takeFrame()
        viewer.onConfirmFinish(activity)
        idle()

        // Without a mask the plain frame is the photo
        val cache = File(activity.cacheDir, "temp.jpg")
        val pixel = BitmapFactory.decodeFile(cache.path).getPixel(10, 10)
        // JPEG compression shifts colours a little, so the blue frame is checked within margins
        // rather than exactly.
        assertTrue(Color.blue(pixel) > 250 && Color.red(pixel) < 5)
        // Latitude and longitude survive the EXIF round trip to within 1e-4.
        assertArrayEquals(ExifInterface(cache).latLong, doubleArrayOf(31.5, 121.25), 1e-4)
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("title_des_\\d{8}_\\d{6}")))
        assertEquals("Pictures/Demo", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertArrayEquals(cache.readBytes(), gallery.toByteArray())
        assertEquals(listOf(cache), uploaded)
        assertEquals(cache, finished!!.second)
        assertEquals(field<Bitmap>("resultImg"), finished!!.first)
        assertEquals(ViewState.PREVIEW, events.last())
    }

    @Test
    fun failedUploadReportsAndContinuousCaptureGoesBackToTaking() {
        upload(false)
        takeFrame()
        viewer.onConfirmFinish(activity)
        idle()
        // The failed upload is logged as 65540, processing failed, after the state falls back from
        // PROCESSING to PREVIEW. The second confirm then reuses the same photo.
        assertEquals(listOf(ViewState.PREVIEW, ViewState.PROCESSING, ViewState.PREVIEW, 65540), events)

        upload(true)
        viewer.onBuildOption(OptionSetting(isContinuousCapture = true))
        viewer.onConfirmFinish(activity)
        idle()
        // With continuous capture, a successful confirm returns to TAKING and rebinds instead of
        // calling onFinish.
        assertEquals(ViewState.TAKING, events.last())
        assertTrue(isBound())
        assertNull(finished)
    }

    @Test
    fun localSaveToastsTheFolderAndContinuousCaptureRebinds() {
        viewer.onBuildOption(OptionSetting("Demo", "title", isContinuousCapture = true))
        takeFrame()
        viewer.onLocalSave(activity)
        idle()
        assertEquals("Saved to Demo", ShadowToast.getTextOfLatestToast())
        assertTrue(isBound())
    }

    @Test
    fun failedSavesReportAndStop() {
        // No photo taken yet: nothing to cache, the toast when the caller leaves the error
        start()
        // The error is the only event, so no PROCESSING state is entered before the failed save.
        viewer.onConfirmFinish(activity)
        idle()
        assertEquals(listOf<Any>(65539), events)
        assertEquals("Saving to the gallery failed", ShadowToast.getTextOfLatestToast())

        // A gallery that can't be written: a local save reports it and claims no success
        shadowOf(activity.contentResolver).registerOutputStream(galleryUri, object : OutputStream() {
            // Every write fails, so the gallery copy cannot be completed.
            override fun write(b: Int) = throw IOException("disk full")
        })
        isErrorHandled = true
        viewer.takePhoto()
        viewer.onLocalSave(activity)
        idle()
        assertEquals(65539, events.last())
        // There is still only one toast: the handled error shows none, and no success toast
        // follows the failed local save.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
