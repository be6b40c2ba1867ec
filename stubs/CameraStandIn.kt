/*
 * Stand-in for the camera device, which is not rebuilt: through Robolectric's camera shadows it
 * gives CameraX a back camera with a flash unit and a front camera, and ShadowPreviewView gives
 * the preview frames that no camera renders here.
 */
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.view.PreviewView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.shadows.StreamConfigurationMapBuilder

object CameraStandIn {

    fun install(context: Context) {
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, true))
        manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, false))
    }

    private fun characteristics(lensFacing: Int, hasFlash: Boolean): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, lensFacing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, hasFlash)
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            // HAL formats BLOB, PRIVATE and YUV_420_888, each at one size
            val map = StreamConfigurationMapBuilder.newBuilder()
            for (format in intArrayOf(0x21, 0x22, 0x23)) map.addOutputSize(format, Size(320, 240))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        return characteristics
    }
}

/** The camera's frame: a solid blue bitmap of the preview's size. */
@Implements(PreviewView::class)
class ShadowPreviewView : ShadowViewGroup() {

    @Implementation
    fun getBitmap(): Bitmap = Bitmap.createBitmap(realViewGroup.width, realViewGroup.height, Bitmap.Config.ARGB_8888)
        .apply { eraseColor(Color.BLUE) }
}
