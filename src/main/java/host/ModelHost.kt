package host

import app.location.LocationManager2
import yo.lib.mp.model.YoModel

/** The app's models as the sky eraser's preview asks for them: the app's location manager. */
class ModelHost private constructor() {
    fun getLocationManager(): LocationManager2 = YoModel.locationManager

    companion object {
        private val instance = ModelHost()

        @JvmStatic
        fun getInstance(): ModelHost = instance
    }
}
