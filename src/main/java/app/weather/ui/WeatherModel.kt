package app.weather.ui

/**
 * The weather model that a landscape stage keeps for its lifetime; the stage creates it on first
 * use and disposes it with itself. It holds no state yet: nothing reads it.
 */
class WeatherModel {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
