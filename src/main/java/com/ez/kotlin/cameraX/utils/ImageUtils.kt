package com.ez.kotlin.cameraX.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException

object ImageUtils {

    /** A MediaStore JPEG entry named fileName under relativePath (API 29 and later). */
    fun createImagePathUri(context: Context, fileName: String, relativePath: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
        }
        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore entry not created")
    }

    /** Saves latitude location[0], longitude location[1] and the address into the JPEG's EXIF. */
    fun writeExif(context: Context, file: File, location: Array<Double>, address: String?) {
        ExifInterface(file).apply {
            setLatLong(location[0], location[1])
            setAttribute(ExifInterface.TAG_GPS_AREA_INFORMATION, address)
            saveAttributes()
        }
    }

    /** A copy of src with the mask drawn at its left bottom; null without src. */
    fun createWaterMaskLeftBottom(src: Bitmap?, mask: Bitmap): Bitmap? {
        val result = src?.copy(Bitmap.Config.ARGB_8888, true) ?: return null
        Canvas(result).drawBitmap(mask, 0f, (result.height - mask.height).toFloat(), null)
        return result
    }

    /** The view drawn at its laid-out size. */
    fun bitmapFromView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
