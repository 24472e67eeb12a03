package app.geo

import rs.core.task.Task2

/**
 * A one-shot request for the device position made by a [LocationService]: each fix it finds goes
 * to the service's listeners through [emit], then the task finishes.
 */
abstract class LocationRequest(private val service: LocationService) : Task2() {
    fun emit(location: Location?) {
        if (location != null) service.deliver(location)
    }
}
