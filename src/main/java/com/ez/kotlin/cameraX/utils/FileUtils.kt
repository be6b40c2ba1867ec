package com.ez.kotlin.cameraX.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils {

    /** Copies a content uri into a cache file; null when it can't be read. */
    fun fileFromUri(context: Context, uri: Uri): File? {
        val file = File(context.cacheDir, "gallery.jpg")
        return try {
            copy(context.contentResolver.openInputStream(uri) ?: return null, FileOutputStream(file))
            file
        } catch (e: Exception) {
            null
        }
    }

    /** Copies all bytes and closes both streams; a missing output is a failed write. */
    fun copy(input: InputStream, output: OutputStream?) {
        input.use { (output ?: throw IOException("no output stream")).use { input.copyTo(it) } }
    }

    /** Writes the bitmap as a JPEG; IOException when there is none or it can't be written. */
    fun saveBitmap(bitmap: Bitmap?, file: File) {
        if (bitmap == null) throw IOException("no bitmap")
        FileOutputStream(file).use {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)) throw IOException("bitmap not written")
        }
    }
}
