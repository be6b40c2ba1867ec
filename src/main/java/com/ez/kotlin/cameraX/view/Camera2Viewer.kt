/*
 * Hosts a CameraX preview, a hidden result ImageView and an inflated focus overlay in one
 * FrameLayout, and runs a take, confirm and save cycle. startCamera gets the camera provider,
 * builds the preview, capture and brightness-analysis use cases, binds them to the stored
 * lifecycle owner and installs touch focus. takePhoto grabs the preview bitmap, stamps the mask
 * view on it and shows it, which unbinds the camera. On confirm, a chosen gallery file is
 * forwarded as is; otherwise the bitmap goes to a cache file and the gallery, then to the upload
 * listener. Continuous capture rebinds the camera, and onStateChange drives child visibility.
 */
package com.ez.kotlin.cameraX.view

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCapture.FLASH_MODE_AUTO
import androidx.camera.core.ImageCapture.FLASH_MODE_OFF
import androidx.camera.core.ImageCapture.FLASH_MODE_ON
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ez.kotlin.cameraX.R
import com.ez.kotlin.cameraX.data.OptionSetting
import com.ez.kotlin.cameraX.data.ViewState
import com.ez.kotlin.cameraX.listener.BrightnessAnalyzer
import com.ez.kotlin.cameraX.listener.CameraTouchManager
import com.ez.kotlin.cameraX.listener.EventListenerManager
import com.ez.kotlin.cameraX.utils.FileUtils
import com.ez.kotlin.cameraX.utils.ImageUtils
import com.ez.kotlin.cameraX.utils.pickMedia
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.utils.ToastUtils

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * JvmOverloads lets the view be inflated from XML with the two-argument constructor, and the same
 * attrs and style values are handed on to the inner PreviewView and ImageView.
 */
class Camera2Viewer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0, @StyleRes defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    // 预览布局
    private var cameraPv: PreviewView

    // Activity/View 生命周期
    private lateinit var lifecycleOwner: LifecycleOwner

    // 聚焦 View
    private var focusView: FocusImageView

    // 预览图片
    private var resultPv: ImageView

    // 遮罩层
    private var maskView: ViewGroup? = null

    // 子线程 exec
    private var cameraExecutor: ExecutorService

    // 相机配置参数
    private var option: OptionSetting? = null

    /** Final CameraX API */
    // 预览用例
    private lateinit var preview: Preview

    // 相机参数
    private var cameraInfo: CameraInfo? = null

    // 拍摄用例
    private lateinit var imageCapture: ImageCapture

    // 相机分析器
    private lateinit var imageAnalysis: ImageAnalysis

    // 数据分析结果：环境是否较暗
    private var isEnvironmentDark: Boolean = false

    // 摄像控制器
    private lateinit var cameraControl: CameraControl

    // 相机进程实例
    private lateinit var cameraProvider: ProcessCameraProvider

    // 相机选择器
    private lateinit var cameraSelector: CameraSelector

    // 相机选择变量（后/前置）
    private var mCameraSelectorInt = CameraSelector.LENS_FACING_BACK

    // 是否为图库预览模式
    private var isGalleryPreview = false

    // 图库文件
    private var galleryFile: File? = null

    // 地理位置信息
    private var locationInfo: Pair<DoubleArray?, String?>? = null

    // 预览 Bitmap
    private var resultImg: Bitmap? = null


    /**
     * Receives flash and lens changes, errors and the finished result; whenever onError returns
     * true, the viewer skips its own toast for that error.
     */
    var onCameraOptionListener: OnCameraOptionListener? = null

    /**
     * Called for every state passed to onStateChange, after the child views' visibility has
     * already been updated.
     */
    var onCameraStateChanged: OnCameraStateChangedListener? = null


    /**
     * Children are added in the order preview, result image, focus overlay, so the focus frame
     * draws above both of the others.
     */
    init {

        // 实例化预览布局
        cameraPv = PreviewView(context, attrs, defStyleAttr, defStyleRes)
        addView(cameraPv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // 实例化预览图片
        resultPv = ImageView(context, attrs, defStyleAttr, defStyleRes).apply {
            // Stays hidden until onStateChange shows it for PREVIEW or PROCESSING.
            visibility = GONE
        }
        addView(resultPv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // 实例化聚焦框
        val focusFl = FrameLayout.inflate(context, R.layout.view_focus, null).apply {
            // Inside apply, `this` is the inflated view, and since a plain View has no addView,
            // the call resolves to this viewer, attaching the overlay full size.
            addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        focusView = focusFl.findViewById(R.id.focus_view)

        // 缩放手势
        cameraPv.controller?.isPinchToZoomEnabled = true

        // 子线程初始化
        cameraExecutor = Executors.newSingleThreadExecutor()

    }

    /**
     * Reads the PreviewView's width, height and display rotation, so it can only run once the view
     * is laid out and attached. Preview and capture share one resolution selector so both use the
     * same ratio. Rebuilding imageCapture keeps the flash mode chosen with onFlashToggle (auto at
     * first), so it survives onCameraToggle.
     */
    private fun initPreview() {

        // 预览尺寸
        val screenAspectRatio: Int = aspectRatio(cameraPv.width, cameraPv.height)

        // With FALLBACK_RULE_AUTO, CameraX can fall back to another ratio when the requested one
        // is not available on the device.
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy(screenAspectRatio, AspectRatioStrategy.FALLBACK_RULE_AUTO)).build()


        // 预览配置
        val preview = Preview.Builder()
            .setResolutionSelector(resolutionSelector).setTargetRotation(cameraPv.display.rotation).build()

        // 关联进程
        preview.surfaceProvider = cameraPv.surfaceProvider

        // 保存的变量：预览
        this.preview = preview

        // 拍摄配置
        val flashMode = if (::imageCapture.isInitialized) imageCapture.flashMode else ImageCapture.FLASH_MODE_AUTO
        imageCapture = ImageCapture.Builder().setFlashMode(flashMode)
            .setResolutionSelector(resolutionSelector)
            .setTargetRotation(cameraPv.display.rotation).build()

    }

    /**
     * Picks whichever standard ratio is closer to the long-side/short-side ratio. For 1080×2400,
     * the ratio is 2.22: 0.89 away from 4:3 and 0.44 from 16:9, so 16:9 is chosen. For 1200×1600,
     * the ratio is 1.333, giving 4:3. Ties go to 4:3. A zero side makes the ratio infinite and
     * yields 16:9.
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        val previewRatio: Double = max(width, height).toDouble() / min(width, height)
        return if (abs(previewRatio - 4.0 / 3.0) <= abs(previewRatio - 16.0 / 9.0)) AspectRatio.RATIO_4_3 else AspectRatio.RATIO_16_9
    }

    /**
     * Built from mCameraSelectorInt, so after that value changes it must be called again before
     * bindCamera.
     */
    private fun initCameraSelector() {
        cameraSelector = CameraSelector.Builder().requireLensFacing(mCameraSelectorInt).build()
    }

    /**
     * A fresh analysis use case is built each time. The analyzer marks the scene dark when the
     * reported luminance is below 40, and takePhoto reads that flag.
     */
    private fun initImageAnalysis() {
        // 只保留最新帧
        imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        // 设置分析器
        imageAnalysis.setAnalyzer(cameraExecutor, BrightnessAnalyzer { lum ->
            isEnvironmentDark = lum < 40
        })
    }

    /**
     * Needs the provider, selector and all three use cases already initialised. A non-null
     * cameraInfo afterwards tells startCamera that setup has completed.
     */
    private fun bindCamera() {
        // 绑定相机
        val camera = cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageCapture, imageAnalysis)
        // 参数
        cameraInfo = camera.cameraInfo
        // 控制器
        cameraControl = camera.cameraControl
    }

    /**
     * Glide accepts either the captured Bitmap or a gallery File. Its memory and disk caches are
     * skipped, so a repeated capture to the same file is not served stale. Unbinding freezes the
     * camera until onResetCamera or startCamera binds it again.
     */
    private fun onPreviewImage(img: Any?) {

        // 预览图片
        Glide.with(context).load(img).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(resultPv)

        // 状态切换：预览
        onStateChange(ViewState.PREVIEW)

        // 停止摄像
        onCameraRelease()

    }

    /**
     * Runs in a main-thread coroutine, so the listener's onProcessed can suspend while the state
     * and UI changes stay on the main thread.
     */
    private fun onResultProcess(cacheFile: File) {

        MainScope().launch {

            // 状态切换：处理中
            onStateChange(ViewState.PROCESSING)

            // With no upload listener set, the comparison is null == false, which is false, so the
            // file counts as processed.
            val isProcessedFailed = EventListenerManager.instance.onUpLoadListener?.onProcessed(cacheFile) == false

            if (isProcessedFailed) {

                onStateChange(ViewState.PREVIEW)

                onCameraOptionListener?.onError(CameraException(65540, "file process failed"))

            } else {

                // Continuous capture returns straight to taking and skips onFinish.
                if (option?.isContinuousCapture == true) {

                    // 重置相机
                    onResetCamera()

                } else {

                    // 状态切换：预览
                    onStateChange(ViewState.PREVIEW)

                    // 拍摄完成
                    onCameraOptionListener?.onFinish(resultImg, cacheFile)

                }

            }

        }

    }

    /**
     * Only rebinds the use cases already built, so startCamera must have finished its setup before
     * this is called.
     */
    fun onResetCamera() {

        onStateChange(ViewState.TAKING)

        isGalleryPreview = false

        bindCamera()

    }

    /**
     * content paths are resolved to a File through FileUtils; any other string is taken as a
     * filesystem path. The two error codes tell an empty path apart from a file that could not be
     * obtained.
     */
    private fun onFileSelected(path: String?) {

        if (!path.isNullOrEmpty()) {

            val uri: Uri = Uri.parse(path)
            val file: File? = if (PictureMimeType.isContent(path)) {
                FileUtils.fileFromUri(context, uri)
            } else {
                File(path)
            }

            if (file != null) {

                galleryFile = file

                // With this flag set, onConfirmFinish forwards galleryFile instead of saving the
                // captured bitmap.
                isGalleryPreview = true

                onPreviewImage(galleryFile)

            } else {

                // 回调
                val isCustomProcessed = onCameraOptionListener?.onError(CameraException(65538, "file decode failed")) == true

                // 错误提示
                if (!isCustomProcessed) {
                    ToastUtils.showToast(context, context.getString(R.string.tip_img_decode_failed))
                }

            }

        } else {

            // 回调
            val isCustomProcessed = onCameraOptionListener?.onError(CameraException(65537, "file empty")) == true

            // 错误提示
            if (!isCustomProcessed) {
                ToastUtils.showToast(context, context.getString(R.string.tip_img_decode_failed))
            }

        }

    }

    /**
     * Caches resultImg with optional location EXIF, then copies it into Pictures/<folderName>. The
     * file name is title, then "_des" only when imageDes is non-empty, then a yyyyMMdd_HHmmss
     * time. For example, title A and description B give A_B_<time>.
     */
    private fun onSaveAndProcess(context: AppCompatActivity, isLocalSave: Boolean) {

        var cacheFile: File? = null

        // 本地相册路径
        val pathFolder = option?.folderName

        // 存入相册
        try {

            // 存入缓存
            cacheFile = getCacheFiles(context, resultImg)

            // 存入相册
            val time = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val filePath = Environment.DIRECTORY_PICTURES + "/" + pathFolder
            val fileName = "${option?.titleName}${if (option?.imageDes.isNullOrEmpty()) "" else "_${option?.imageDes}"}_$time"
            val savedUri = ImageUtils.createImagePathUri(context, fileName, filePath)

            // An IOException raised here, after caching succeeded, leaves cacheFile set, so a
            // confirm still continues after the error is reported. A local save stops there, as
            // does a failure while caching.
            FileUtils.copy(FileInputStream(cacheFile), context.contentResolver.openOutputStream(savedUri))

        } catch (error: IOException) {

            // 回调
            val isCustomProcessed = onCameraOptionListener?.onError(CameraException(65539, error.message)) == true

            // 错误提示
            if (!isCustomProcessed) {
                ToastUtils.showToast(context, context.getString(R.string.tip_local_save_failed))
            }

            if (isLocalSave) return

        }

        if (cacheFile != null) {

            // A local save only shows the folder in a toast. It does not call onResultProcess and
            // does not change state, and only continuous capture rebinds the camera.
            if (isLocalSave) {

                // 本地保存成功
                ToastUtils.showToast(context, String.format(context.getString(R.string.local_save_format), pathFolder))

                if (option?.isContinuousCapture == true) {

                    // 重置相机
                    onResetCamera()

                }

            } else {

                // 后续回调
                onResultProcess(cacheFile)

            }


        }

    }

    /**
     * Always writes to the same temp.jpg in the cache directory, so each capture overwrites the
     * previous one. EXIF location is written only when the coordinate array is present; the
     * accompanying string is passed as is.
     */
    private fun getCacheFiles(context: AppCompatActivity, resultImg: Bitmap?): File {

        // 存入缓存
        val cacheFile = File(context.cacheDir.absolutePath, "temp.jpg")

        FileUtils.saveBitmap(resultImg, cacheFile)

        // 定位
        locationInfo?.apply {
            this.first?.let {
                ImageUtils.writeExif(context, cacheFile, it.toTypedArray(), this.second)
            }
        }

        return cacheFile

    }

    /**
     * Runs the full setup and then unbinds at once, so the use cases and touch focus are ready
     * while the camera stays off. A later startCamera finds cameraInfo set and only rebinds.
     */
    fun onMuteInit(owner: LifecycleOwner) {
        startCamera(owner, true)
    }

    /**
     * The first call gets the provider asynchronously and builds everything on the main executor;
     * once cameraInfo is set, calls just rebind. The owner is stored on every call, so later
     * rebinds use the latest one.
     */
    fun startCamera(owner: LifecycleOwner, isMute: Boolean = false) {

        // 储存 LifecycleOwner
        lifecycleOwner = owner

        // 是否已绑定
        if (cameraInfo == null) {

            // 相机进程实例
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

            // 监听相机准备好
            cameraProviderFuture.addListener({

                // 相机进程
                cameraProvider = cameraProviderFuture.get()

                // 预览配置
                initPreview()

                // 相机选择
                initCameraSelector()

                // 相机分析器
                initImageAnalysis()

                // 绑定
                bindCamera()

                // 触摸聚焦
                onSetTouchListener()

                if (isMute) {
                    // 停止摄像
                    onCameraRelease()
                }

            }, ContextCompat.getMainExecutor(context))

        } else {

            // 绑定
            bindCamera()

        }

    }

    /**
     * Unbinds every use case from the provider, stopping the preview. The provider must already
     * have been obtained by startCamera.
     */
    fun onCameraRelease() {
        cameraProvider.unbindAll()
    }

    /**
     * The photo is the PreviewView's current bitmap, not an ImageCapture picture, so the flash
     * mode only matters through the torch. In auto mode in a dark scene, the torch is lit and the
     * frame is taken one second later on the main looper, which is not held meanwhile.
     */
    fun takePhoto() {

        // 是否开启闪光灯
        val isFlashAutoOpen = imageCapture.flashMode == ImageCapture.FLASH_MODE_AUTO && isEnvironmentDark

        if (isFlashAutoOpen) {
            // 开启闪光灯
            cameraControl.enableTorch(true)
        }

        val capture = Runnable {

            // Without a bound mask view, the plain preview frame is what gets previewed.
            resultImg = cameraPv.bitmap
            maskView?.apply {
                // 加水印，生成预览 Bitmap
                resultImg = ImageUtils.createWaterMaskLeftBottom(resultImg, ImageUtils.bitmapFromView(this))
            }

            // 预览图片
            onPreviewImage(resultImg)

            if (isFlashAutoOpen) {
                // 关闭闪光灯
                cameraControl.enableTorch(false)
            }

        }

        if (isFlashAutoOpen) postDelayed(capture, 1000) else capture.run()

    }

    /**
     * TAKING and LOCATING show the camera and the mask, while PREVIEW and PROCESSING show the
     * result image. Any other state hides all three views.
     */
    fun onStateChange(viewState: ViewState) {

        // 拍摄中或定位中时，显示水印View、相机
        val isTaking = viewState == ViewState.TAKING
        val isLocating = viewState == ViewState.LOCATING
        maskView?.visibility = if (isTaking || isLocating) View.VISIBLE else View.GONE
        cameraPv.visibility = if (isTaking || isLocating) View.VISIBLE else View.GONE

        // 预览图片（预览与处理图片时展示）
        val isPreview = viewState == ViewState.PREVIEW
        val isProcessing = viewState == ViewState.PROCESSING
        resultPv.visibility = if (isPreview || isProcessing) View.VISIBLE else View.GONE

        // 事件回调
        onCameraStateChanged?.onChanged(viewState)

    }

    /**
     * A gallery selection skips saving and goes straight to processing; if galleryFile is null,
     * nothing happens.
     */
    fun onConfirmFinish(context: AppCompatActivity) {
        if (isGalleryPreview) {
            galleryFile?.apply {
                // 后续回调
                onResultProcess(this)
            }
        } else {
            // 保存并处理
            onSaveAndProcess(context, false)
        }
    }

    fun onLocalSave(context: AppCompatActivity) {
        // 本地保存
        onSaveAndProcess(context, true)
    }

    fun onSaveLocationInfo(locationInfo: Pair<DoubleArray?, String?>? = null) {
        this.locationInfo = locationInfo
    }

    /**
     * With no option set, folder and title are read as null, and continuous capture counts as off.
     */
    fun onBuildOption(option: OptionSetting? = null) {
        this.option = option
    }

    fun onBindMaskView(maskView: ViewGroup? = null) {
        this.maskView = maskView
    }

    /**
     * Cycles AUTO to ON to OFF and back to AUTO. ON keeps the torch lit so the preview bitmap is
     * lit, and leaving ON turns the torch off. AUTO relies on takePhoto's brightness check.
     */
    fun onFlashToggle() {

        when (imageCapture.flashMode) {
            FLASH_MODE_AUTO -> {
                // 闪光灯开启
                imageCapture.flashMode = FLASH_MODE_ON
                cameraControl.enableTorch(true)
                // 事件回调
                onCameraOptionListener?.onFlashChanged(FLASH_MODE_ON)
            }

            FLASH_MODE_ON -> {
                // 闪光灯关闭
                imageCapture.flashMode = FLASH_MODE_OFF
                cameraControl.enableTorch(false)
                // 事件回调
                onCameraOptionListener?.onFlashChanged(FLASH_MODE_OFF)
            }

            FLASH_MODE_OFF -> {
                // 闪光灯自动
                imageCapture.flashMode = FLASH_MODE_AUTO
                // 事件回调
                onCameraOptionListener?.onFlashChanged(FLASH_MODE_AUTO)
            }
        }

    }

    /**
     * Flips between the front and back lens, then rebuilds all use cases for the new lens, unbinds
     * the old set, binds the new one and hands its control to the touch handler. Any lens value
     * other than front or back is left unchanged.
     */
    fun onCameraToggle() {

        // 切换镜头
        when (mCameraSelectorInt) {
            CameraSelector.LENS_FACING_FRONT -> {
                // 摄像头切换为后置
                mCameraSelectorInt = CameraSelector.LENS_FACING_BACK
            }

            CameraSelector.LENS_FACING_BACK -> {
                // 摄像头切换为前置
                mCameraSelectorInt = CameraSelector.LENS_FACING_FRONT
            }

        }

        // 事件回调
        onCameraOptionListener?.onCameraChanged(mCameraSelectorInt)

        // 预览配置
        initPreview()

        // 相机选择
        initCameraSelector()

        // 相机分析器
        initImageAnalysis()

        // 停止摄像
        onCameraRelease()

        // 绑定
        bindCamera()

        // 触摸聚焦
        onSetTouchListener()

        // 闪光灯常亮模式下重新开启
        if (imageCapture.flashMode == FLASH_MODE_ON) cameraControl.enableTorch(true)

    }

    /**
     * Uses the built-in picker, taking the first result's path, unless a global gallery listener
     * is registered. In that case, the listener's result is awaited in a main-thread coroutine.
     */
    fun onGallerySel() {

        if (EventListenerManager.instance.onGallerySelListener == null) {
            context.pickMedia(SelectMimeType.ofImage()) { result ->
                onFileSelected(result.first().path)
            }
            return
        }

        MainScope().launch {
            onFileSelected(EventListenerManager.instance.onGallerySelListener?.onGallerySel())
        }

    }

    /**
     * Does nothing until a bind has set cameraInfo. It hands the current cameraControl and zoom
     * state to the touch handler.
     */
    fun onSetTouchListener() {
        cameraInfo?.apply {
            cameraPv.setOnTouchListener(
                CameraTouchManager(
                    context, focusView, cameraControl, cameraPv.meteringPointFactory, this.zoomState
                )
            )
        }

    }

    fun isGalleryPreview(): Boolean {
        return isGalleryPreview
    }

    fun onDestroy() {
        // 销毁进程
        cameraProvider.unbindAll()
        // A shut-down executor cannot accept work again, so the viewer is not meant to be
        // restarted after onDestroy.
        cameraExecutor.shutdown()
    }

}
