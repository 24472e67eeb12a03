/*
 * Holds one moment's weather readings (temperature, sky, wind, water, humidity, pressure,
 * visibility, UV, update time), plus provider, station and error details, and converts them from
 * and to JSON. Feels-like, dew point and the visibility estimate are derived from the other
 * readings and are recomputed by update(). The stale flag gates update(). clear, updateFromJson,
 * copyFrom, updateError, updateForced and updateSource each call markFresh. The next update() then
 * recomputes the derived values, sets stale again and notifies changeNotifier, so repeated
 * update() calls with no change in between do nothing.
 */
package app.weather3

import units.UnitFormatter
import app.param.IdParameter
import parameter.Interpolator2 as Interpolator3
import app.param.TimeParameter
import app.param.UvParameter
import app.util.CacheBuster as TextUtil
import app.weather.model.DewPoint
import app.weather.model.FeelsLike
import app.weather.model.Nowcast
import app.weather.model.PressureTrend
import app.weather.model.Sky
import app.weather.model.SwimmingWater
import app.weather.model.VisibilityEstimate
import app.weather.model.WindInfo
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.EventDispatcher
import kotlinx.serialization.json.JsonElement
import util.json.JsonUtils
import rs.core.severe

class MomentWeather : Cloneable {
	/**
	 * Listeners receive null on each update() that passes the stale check. clone gives the copy a
	 * new, empty dispatcher.
	 */
	var changeNotifier: EventDispatcher<Any?> = EventDispatcher()
	var temperature: Interpolator3 = Interpolator3()
	var sky: Sky = Sky()
	var wind: WindInfo = WindInfo()
	var water: SwimmingWater = SwimmingWater()
	var humidity: Interpolator3 = Interpolator3()
	/**
	 * Built over the temperature, humidity and wind objects held at construction, so it follows
	 * values written into those objects. Assigning a new object to one of those fields leaves it
	 * reading the old one, and copyFrom copies values into the existing objects instead.
	 */
	var feelsLike: FeelsLike = FeelsLike(this.temperature, this.humidity, this.wind)
	/**
	 * Shares the temperature and humidity objects in the same way as feelsLike, and only update()
	 * recomputes it.
	 */
	var dewPoint: DewPoint = DewPoint(this.temperature, this.humidity)
		private set
	var pressure: PressureTrend = PressureTrend()
	var visibility: VisibilityEstimate = VisibilityEstimate()
	var ultraVioletIndex: UvParameter = UvParameter()
	var updateTime: TimeParameter = TimeParameter()
	var error: RsError? = null
		private set
	var source: String? = null
		private set
	var providerId: String? = null
	var stationId: String? = null
		private set
	var link: Nowcast? = null
	var hasWeather: Boolean = false
	var original: ItemSource = ItemSource()
	/**
	 * Starts true, so update() does nothing until some mutator has called markFresh.
	 */
	var stale = true
		private set
	var isForced: Boolean = false
		private set
	private var isLocked = false
	/**
	 * Kept in step with the sky's cloud fraction through updatePrecipitation.
	 */
	var precipitation: Float = 0.0.toFloat()
		private set

	/**
	 * Sets stale before recomputing, so a second update() without a markFresh in between returns
	 * at once.
	 */
	private fun invalidate() {
		this.stale = true
		feelsLike.updateFeelsLike()
		this.visibility.update()
		dewPoint.updateDewPoint()
	}

	init {
		// Lets the visibility estimate read the same Sky object this instance holds. clone
		// replaces sky and visibility with the source's pair, which already share a Sky.
		this.visibility.sky = this.sky
	}

	fun update() {
		if (this.stale)
			return
		invalidate()
		this.changeNotifier.dispatch(null)
	}

	fun reset() = clear()

	/**
	 * Marks fresh first, then resets readings. Only the reported part of visibility is reset, and
	 * error, providerId, stationId, link and isForced are left as they are.
	 */
	fun clear() {
		markFresh()
		this.temperature.reset()
		this.feelsLike.reset()
		this.sky.reset()
		this.wind.reset()
		this.water.reset()
		this.humidity.reset()
		this.pressure.reset()
		this.visibility.reportedVisibility.reset()
		this.ultraVioletIndex.reset()
		this.source = null
		this.updateTime.reset()
		this.hasWeather = false
		this.original.clear()
		// Runs after sky.reset(), and reaches setCloudFraction only when precipitation was not
		// already 0.
		updatePrecipitation(0f)
	}

	/**
	 * Thunder wins over the precipitation mode, so snow with thunder gives 0.6. Snow or hail alone
	 * give 1, other falling precipitation such as rain gives 0.8, and no precipitation gives 1.
	 */
	val skyFactor: Float
		get() {
			val precipitation = sky.precipitation
			if (!precipitation.isPrecipitating()) return 1f

			val mode = precipitation.mode

			if (sky.thunderstorm.getHave()) return 0.6f
			// These compare the strings by content.
			if (mode == "snow" || mode == "hail") return 1f
			return 0.8f
		}

	/**
	 * Shallow copy: the result shares every reading object, the link and the error with this
	 * instance, so a reading changed in one shows in the other. Only original is cloned, and
	 * changeNotifier is new, so listeners are not carried over.
	 */
	public override fun clone(): Any {
		val weather = MomentWeather()
		weather.temperature = this.temperature
		weather.sky = this.sky
		weather.wind = this.wind
		weather.water = this.water
		weather.humidity = this.humidity
		weather.feelsLike = this.feelsLike
		weather.pressure = this.pressure
		weather.dewPoint = this.dewPoint
		weather.visibility = this.visibility
		weather.ultraVioletIndex = this.ultraVioletIndex
		weather.updateTime = this.updateTime
		weather.error = this.error
		weather.source = this.source
		weather.providerId = this.providerId
		weather.stationId = this.stationId
		weather.link = this.link
		weather.hasWeather = this.hasWeather
		weather.isForced = this.isForced
		weather.isLocked = this.isLocked
		weather.stale = this.stale
		weather.precipitation = this.precipitation
		weather.original = this.original.clone() as ItemSource
		return weather
	}

	fun onChanged() {
	}

	/**
	 * The comparison is strict, so a value of exactly 25 is not hot.
	 */
	val isHot: Boolean
		get() = temperature.value > 25f

	/**
	 * True for rain that is not flagged as snow, or for strong wind whatever falls. Strong wind
	 * with rain counts as wet here but not as windy.
	 */
	val isWet: Boolean
		get() {
			val precip = sky.precipitation
			return (precip.isRain() && !precip.isSnow()) || wind.isStrongWind()
		}

	/** The compass point the wind blows from, null while no direction is given. */
	fun getWindDirection(): app.thunder.CompassDirection? =
		if (wind.direction.hasDirection()) app.thunder.CompassDirection.fromDegrees(wind.direction.getDegrees()) else null

	/** Rain is falling. */
	fun isRaining(): Boolean = sky.precipitation.isRain()

	/** Winter weather, as the horses read it: snow falling (README, "no rule"). */
	fun isWinter(): Boolean = isSnowing

	/** Snow is falling (the sky's precipitation is snow). */
	val isSnowing: Boolean
		get() = sky.precipitation.isSnow()

	/**
	 * Strong wind counts only while nothing falls, unlike isWet.
	 */
	val isWindy: Boolean
		get() {
			val precip = sky.precipitation
			val windParam = wind
			return !precip.isPrecipitating() && windParam.isStrongWind()
		}

	fun hasOriginal(): Boolean {
		// Depends only on whether the kept original item has an icon.
		return this.original.icon != null
	}

	val isExtreme: Boolean
		get() = (water.swimmingTemperature.value > 20f || temperature.value > 25f)

	/**
	 * Marks fresh before reading, so even null or failing input lets the next update() run. Null
	 * clears everything. Each section is read by its key through JsonUtils.findObject; dewPoint,
	 * source and precipitation are not read.
	 */
	fun updateFromJson(json: JsonObject?) {
		markFresh()
		if (json == null) {
			clear()
			return
		}
		temperature.fromJson(JsonUtils.findObject(json, "temperature"))
		feelsLike.getFeelsLikeReading().fromJson(JsonUtils.findObject(json, "feelsLike"))
		sky.fromJson(JsonUtils.findObject(json, "sky"))
		wind.fromJson(JsonUtils.findObject(json, "wind"))
		water.fromJson(JsonUtils.findObject(json, "water"))
		humidity.fromJson(JsonUtils.findObject(json, "humidity"))
		pressure.fromJson(JsonUtils.findObject(json, "pressure"))
		visibility.reportedVisibility.fromJson(JsonUtils.findObject(json, "visibility"))
		ultraVioletIndex.fromJson(JsonUtils.findObject(json, "ultraVioletIndex"))
		updateTime.fromJson(JsonUtils.findObject(json, "updateTime"))
		providerId =
			JsonUtils.findString(JsonUtils.findObject(json, "provider"), "id")
		stationId =
			JsonUtils.findString(JsonUtils.findObject(json, "station"), "id")
		link = JsonUtils.findObject(json, "link")?.let { Nowcast().also { n -> n.readJson(it) } }
		// Any key at all, even an unknown one, counts as weather at first.
		hasWeather = json.isNotEmpty()
		// Only an object under error counts; any other value there is ignored here.
		val errorJson = json.get("error").let { if (it != null) (it as? JsonObject) else null }
		error = null
		if (errorJson != null) {
			// an error entry alone means there is no weather
			hasWeather = json.size > 1
			val errorObject = JsonUtils.findObject(json, "error")
			// A missing id throws after all readings above were already replaced, with error left
			// null.
			val id = JsonUtils.findString(errorObject, "id") ?: throw NullPointerException("id is null")
			error = RsError(id, JsonUtils.findString(errorObject, "message"))
			return
		}
	}

	/**
	 * Copies values into this instance's own objects, so feelsLike and dewPoint keep tracking
	 * them. The visibility estimate is reset and recomputed from the copied reported value.
	 * isForced and original are not copied, link is shared, and error gets a new RsError built
	 * from the source's.
	 */
	fun copyFrom(w: MomentWeather) {
		markFresh()
		temperature.copyFrom(w.temperature)
		feelsLike.copyFrom(w.feelsLike)
		sky.copyFrom(w.sky)
		wind.copyFrom(w.wind)
		water.copyFrom(w.water)
		humidity.copyFrom(w.humidity)
		pressure.copyFrom(w.pressure)
		visibility.reset()
		visibility.reportedVisibility.copyFrom(w.visibility.reportedVisibility)
		visibility.update()
		ultraVioletIndex.copyFrom(w.ultraVioletIndex)
		source = w.source
		providerId = w.providerId
		stationId = w.stationId
		link = w.link
		updateTime.copyFrom(w.updateTime)
		hasWeather = w.hasWeather
		updatePrecipitation(w.precipitation)
		error = if (w.error != null) RsError(w.error!!) else null
	}

	fun updateError(error: RsError) {
		// Stores a new RsError built from the argument, not the argument itself.
		this.error = RsError(error)
		markFresh()
	}

	fun markFresh() {
		stale = false
	}

	fun updateForced(forced: Boolean) {
		this.isForced = forced
		markFresh()
	}

	/**
	 * Lists only provided sections, one per line, with sky and wind indented under their heading,
	 * and ends with an empty line. A NaN temperature goes to severe but is still printed.
	 */
	override fun toString(): String {
		val b = StringBuilder()
		if (!hasWeather) {
			b.append("no weather").append("\n")
		}
		if (temperature.isProvided()) {
			if (temperature.value.isNaN()) {
				severe("nan")
			}
			b.append("temperature: " + UnitFormatter.formatTemperature(temperature.value))
			b.append("\n")
		}
		if (feelsLike.isProvided()) {
			b.append("feels like: " + UnitFormatter.formatTemperature(feelsLike.value))
			b.append("\n")
		}
		val sky = this.sky
		if (sky.isProvided()) {
			b.append("sky:\n" + TextUtil.indent("" + sky))
			b.append("\n")
		}
		val wind = this.wind
		if (wind.isProvided()) {
			b.append("wind:\n" + TextUtil.indent("" + wind))
			b.append("\n")
		}
		val water = this.water
		if (water.isProvided()) {
			b.append("water: " + water)
			b.append("\n")
		}
		val humidity = this.humidity
		if (humidity.isProvided()) {
			b.append("humidity: " + humidity)
			b.append("\n")
		}
		val pressure = this.pressure
		if (pressure.isProvided()) {
			b.append("pressure: " + pressure)
			b.append("\n")
		}
		val dewPoint = this.dewPoint
		if (dewPoint.isProvided()) {
			b.append("dew point: " + dewPoint)
			b.append("\n")
		}
		val visibility = this.visibility.reportedVisibility
		if (visibility.isProvided()) {
			b.append("visibility: " + visibility)
			b.append("\n")
		}
		val uv = this.ultraVioletIndex
		if (uv.isProvided()) {
			b.append("uv:" + uv)
			b.append("\n")
		}
		if (error != null) {
			b.append("error: " + error)
			b.append("\n")
		}
		if (source != null) {
			b.append("source: " + source)
			b.append("\n")
		}
		val updateTime = this.updateTime
		if (updateTime.isProvided()) {
			b.append("update time:" + updateTime)
			b.append("\n")
		}
		b.append("\n")
		return b.toString()
	}

	fun updateSource(source: String?) {
		this.source = source
		markFresh()
	}

	fun updatePrecipitation(precipitation: Float) {
		// Equal values skip the sky update. NaN never equals itself, so it always passes through.
		if (this.precipitation == precipitation) return

		this.precipitation = precipitation
		// The same number is handed to the sky as its cloud fraction.
		this.sky.setCloudFraction(precipitation)
	}

	/**
	 * Writes link only when set; feelsLike, dewPoint, error and source are not written. Provider
	 * and station ids are wrapped in objects under an id key, the shape updateFromJson reads back.
	 */
	fun toMap(result: MutableMap<String, JsonElement>) {
		if (link != null) result.put("link", link!!.toJson())
		JsonUtils.putValue(result, "sky", sky.toJson())
		JsonUtils.putValue(result, "temperature", temperature.toJson())
		JsonUtils.putValue(result, "wind", wind.toJson())
		JsonUtils.putValue(result, "water", water.toJson())
		JsonUtils.putValue(result, "humidity", humidity.toJson())
		JsonUtils.putValue(result, "pressure", pressure.toJson())
		JsonUtils.putValue(result, "visibility", visibility.reportedVisibility.toJson())
		JsonUtils.putValue(result, "ultraVioletIndex", ultraVioletIndex.toJson())
		JsonUtils.putValue(result, "updateTime", updateTime.toJson())
		JsonUtils.putValue(result, "provider", IdParameter(providerId, "id").writeJson())
		JsonUtils.putValue(result, "station", IdParameter(stationId, "id").writeJson())
	}
}
