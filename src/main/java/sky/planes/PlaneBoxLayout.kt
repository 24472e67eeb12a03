/*
 * Lays out its first child, which must be a PlaneBox, at full width, offset to 80% of this height.
 */
package sky.planes

import sky2.SkyChildComponent
import sky2.SkyComponent

class PlaneBoxLayout(sky: SkyComponent) : SkyChildComponent(sky) {
    override fun layoutChildren() {
        val planeBox = getChildAt(0) as PlaneBox
        val width = this.width
        val offsetY = height * 0.8f
        planeBox.setBounds(0f, offsetY, width, offsetY)
    }
}
