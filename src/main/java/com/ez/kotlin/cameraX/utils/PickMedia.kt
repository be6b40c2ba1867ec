/*
 * Opens PictureSelector's gallery for a single pick and hands the chosen list to the caller.
 * pickMedia builds the selector, sets the image engine and the one-item limit, and registers the
 * result callback. GlideEngine, private to this file, is used only as that engine, so every
 * thumbnail in the picker is loaded through Glide.
 */
package com.ez.kotlin.cameraX.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener

/** Opens PictureSelector's gallery for one item of chooseMode; a cancel does nothing. */
fun Context.pickMedia(chooseMode: Int, onResult: (ArrayList<LocalMedia>) -> Unit) {
    PictureSelector.create(this).openGallery(chooseMode).setImageEngine(GlideEngine)
        .setSelectionMode(SelectModeConfig.SINGLE).setMaxSelectNum(1)
        .forResult(object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: ArrayList<LocalMedia>) = onResult(result)

            override fun onCancel() {}
        })
}

/** PictureSelector v3 shows its thumbnails through an image engine: this one is Glide. */
private object GlideEngine : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    /**
     * maxWidth and maxHeight go to Glide's override, so the image is decoded at that size rather
     * than at the view's size.
     */
    override fun loadImage(context: Context, imageView: ImageView, url: String, maxWidth: Int, maxHeight: Int) {
        Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView)
    }

    /**
     * Album covers reuse the grid loader, so they are centre-cropped as well.
     */
    override fun loadAlbumCover(context: Context, url: String, imageView: ImageView) = loadGridImage(context, url, imageView)

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).centerCrop().into(imageView)
    }

    override fun pauseRequests(context: Context) = Glide.with(context).pauseRequests()

    override fun resumeRequests(context: Context) = Glide.with(context).resumeRequests()
}
