package gl

import app.gl.ChartTransform
import kotlin.math.tan

/**
 * A pinhole camera's projection (OceanLandscape's): the focal length follows from the vertical
 * field of view and the height of the view, focal = height / 2 / tan(fov / 2).
 */
class Projector : ChartTransform() {
    private var fieldOfView = 0f
    private var viewHeight = 0
    private var cameraZ = 0f

    fun setFieldOfView(degrees: Float) {
        fieldOfView = degrees
        updateFocal()
    }

    fun setViewHeight(height: Int) {
        viewHeight = height
        updateFocal()
    }

    /** Where the camera stands on the z axis (OceanLandscape: one view height before the screen). */
    fun setCameraZ(z: Float) {
        cameraZ = z
    }

    private fun updateFocal() {
        if (fieldOfView <= 0f) return
        focal = viewHeight / 2f / tan(Math.toRadians(fieldOfView / 2.0)).toFloat()
    }
}
