/*
 * Wraps the fused location provider from Google Play services as a location monitor. onStart
 * builds a request with createLocationRequest and subscribes one shared callback on the main
 * looper. onStop and onResume stop or restart that subscription. locationRunning records whether a
 * subscription is active, and startUpdates and stopUpdates throw when called out of that order.
 * Each update batch hands its last fix to deliver, while a failed subscription is logged to
 * analytics and reported through notifyError. createSource gives a one-shot task that emits the
 * provider's last known location, or null, and then finishes.
 */
package app.location4

import i18n.Localizer
import app.geo.Location as GeoLocation
import app.geo.LocationService as GeoLocationMonitor
import app.geo.LocationRequest as GeoTask
import config.FeatureFlags
import time.TimeUtils
import android.content.Context
import android.os.Looper
import app.util.AdsState
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import java.util.Date
import rs.core.RsError
import rs.core.p

class GoogleGeoLocationMonitor(private val context: Context) : GeoLocationMonitor() {

  /**
   * One client serves the monitor's whole lifetime, so the same client both subscribes and
   * unsubscribes.
   */
  private var fusedClient: FusedLocationProviderClient =
    LocationServices.getFusedLocationProviderClient(context)

  /**
   * True from startUpdates until stopUpdates; onStop and onResume consult it, and startUpdates and
   * stopUpdates throw when it disagrees with the call.
   */
  private var locationRunning = false
  /**
   * The pending subscription task; stopUpdates calls removeLocationUpdates only while this is
   * non-null.
   */
  private var locationTask: Task<Void?>? = null

  init {
    val googlePlayAvailability = GoogleApiAvailability.getInstance()
    val status = googlePlayAvailability.isGooglePlayServicesAvailable(context)
    // Usable when Play services are present, even if they still need an update
    isAvailable = status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
  }

  /**
   * Only the last location of each batch is delivered; the others are just logged. A batch
   * without a last location delivers nothing.
   */
  private val locationCallback: LocationCallback = object : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
      val list = locationResult.locations
      if (GeoLocationMonitor.debug) p("Locations fix available, size=" + list.size)
      list.forEach { location ->
        if (GeoLocationMonitor.debug) p("location, ${location.latitude}, ${location.longitude}, accuracy=${location.accuracy}, provider=${location.provider}, time=${TimeUtils.formatTime(location.time)}")
      }
      val l = locationResult.lastLocation
      if (GeoLocationMonitor.debug) p("GeoLocationManager.onLocationChanged()")
      if (GeoLocationMonitor.debug) p("bestLocation: ${l?.latitude}, ${l?.longitude}, accuracy=${l?.accuracy}, time=${if (l != null) Date(l.time) else null}")
      l?.let { this@GoogleGeoLocationMonitor.deliver(GeoLocation(it)) }
    }
  }

  /**
   * Every failure of the subscription task is logged, with the ApiException status message when
   * there is one, and is then reported to listeners as a permission error whatever the cause.
   */
  private val failureListener = OnFailureListener { exception ->
    if (exception is ApiException) {
      AdsState.analyticsAssertWithLabel("onFailureLocationUpdates, ApiException", exception.statusMessage)
    } else {
      AdsState.analyticsAssertWithLabel("onFailureLocationUpdates", exception.message)
    }
    notifyError(RsError("error", Localizer.translate("Permission required")))
  }

  /**
   * A running subscription is stopped first so that startUpdates does not throw; the request is
   * rebuilt, which picks up a changed hasHighAccuracy or debug flag.
   */
  private fun restartUpdates() {
    if (locationRunning) stopUpdates()
    startUpdates(createLocationRequest())
  }

  private fun startUpdates(request: LocationRequest) {
    if (locationRunning) throw IllegalStateException("location updates already running")
    locationRunning = true
    // Callbacks run on the main thread because the main looper is passed here.
    locationTask = fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    locationTask?.addOnFailureListener(failureListener)
  }

  private fun stopUpdates() {
    if (!locationRunning) throw IllegalStateException("location updates are not running")
    locationRunning = false
    if (locationTask != null) {
      // Removal is keyed by the callback object, which is why every subscription reuses the same
      // callback instance.
      fusedClient.removeLocationUpdates(locationCallback)
      locationTask = null
    }
  }

  /**
   * Chooses one of three settings: debug asks for every update at high accuracy; high accuracy
   * uses a 60000 ms interval with a 100 m smallest displacement; otherwise it uses 300000 ms and
   * 500 m at balanced power.
   */
  private fun createLocationRequest(): LocationRequest {
    val request = LocationRequest.create()
    val minTime: Long
    val minDistanceMeters: Float
    val smallestDisplacementMeters: Long
    val priority: Int
    if (GeoLocationMonitor.debug) {
      minTime = 0L
      minDistanceMeters = 0.0f
      smallestDisplacementMeters = 0L
      priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    } else if (this.hasHighAccuracy) {
      minTime = 60000L
      minDistanceMeters = 100.0f
      smallestDisplacementMeters = 30000L
      priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    } else {
      minTime = 300000L
      minDistanceMeters = 500.0f
      smallestDisplacementMeters = 120000L
      priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    }
    request.priority = priority
    if (GeoLocationMonitor.debug) {
      p("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=$minTime, minDistanceMeters=$minDistanceMeters, priority=$priority")
    }
    request.interval = minTime
    request.fastestInterval = smallestDisplacementMeters
    request.smallestDisplacement = minDistanceMeters
    return request
  }

  fun onInit() {}

  /**
   * Each source reads the provider's cached last location instead of requesting a new fix,
   * independently of the running subscription.
   */
  override fun createSource(): GeoTask {
    return object : GeoTask(this@GoogleGeoLocationMonitor) {
      override fun doStart() {
        // A task cancelled before it starts returns without emitting anything or finishing.
        if (this.isCancelled) return
        // When the flag reports geolocation as unavailable, the task ends with an error without
        // touching the provider.
        if (!FeatureFlags.isGeoLocationAvailable()) {
          this.errorFinish(RsError("error", Localizer.translate("Error")))
          return
        }
        fusedClient.lastLocation.addOnCompleteListener { task ->
          if (!task.isSuccessful) {
            this.errorFinish(RsError("error", Localizer.translate("Error")))
            return@addOnCompleteListener
          }
          // A successful read with no cached location emits null before done, so consumers must
          // accept a null location.
          emit(if (task.result != null) GeoLocation(task.result!!) else null)
          done()
        }
      }
    }
  }

  override fun onResume() {
    // Resubscribes only when updates are already running, so resuming after onStop starts nothing.
    if (locationRunning) restartUpdates()
  }

  override fun onStart() {
    // Throws if updates are already running, because startUpdates checks locationRunning.
    startUpdates(createLocationRequest())
  }

  override fun onStop() {
    // Guarded so that stopping while stopped does not throw.
    if (locationRunning) stopUpdates()
  }
}
