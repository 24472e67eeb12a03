/*
 * Gathers the sky state for one reading: description, cloud texts, precipitation, mist and
 * thunderstorm. Each is a parameter with its own JSON and copy logic, which this class calls in
 * turn. fromJson also adjusts clouds after reading, so a reported thunderstorm forces overcast.
 * getCloudCover combines the cloud texts with a fraction set separately through setCloudFraction.
 */
package app.weather.model

import parameter.BaseParameter
import parameter.TextParameter
import app.util.CacheBuster
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class Sky: BaseParameter() {
  var description: Description = Description()
  var clouds: TextParameter = TextParameter()

  // high clouds, kept apart from clouds
  var highClouds: TextParameter = TextParameter()
  var precipitation: Precipitation = Precipitation()
  /**
   * Reset to 1 and copied, but not serialised.
   */
  var scale: Float = 1f
  var mist: Mist = Mist()
  var thunderstorm: Thunderstorm = Thunderstorm()
  /** Whether the weather keeps the sea's creatures away (SeaSleepController): while it precipitates. */
  val isBlocking = java.util.function.Supplier { precipitation.isPrecipitating() }
  // cloudFraction is a ratio between highClouds and clouds
  private var cloudFraction: Float = 0f

  override
  fun reset() {
    super.reset()
    description.reset()
    clouds.reset()
    highClouds.reset()

    precipitation.reset()

    scale = 1f

    mist.reset()

    thunderstorm.reset()
  }

  override
  fun toMap(m: kotlin.collections.MutableMap<String, kotlin.Any?>) {
    super.toMap(m)
    JsonUtils.putJson(m, "description", description.toJson())
    JsonUtils.putJson(m, "clouds", clouds.toJson())

    JsonUtils.putJson(m, "precipitation", precipitation.toJson())

    // Mist and thunderstorm are written only when provided and meaningful, so when they are absent
    // fromJson reads them from a null object.
    if (mist.isProvided() && mist.type != null) JsonUtils.putJson(m, "mist", mist.toJson())

    if (thunderstorm.isProvided() && thunderstorm.getHave())
      JsonUtils.putJson(m, "thunderstorm", thunderstorm.toJson())
  }

  override
  fun fromJson(json: JsonObject?) {
    super.fromJson(json)
    description.fromJson(JsonUtils.getJsonObject(json, "description"))
    clouds.fromJson(JsonUtils.getJsonObject(json, "clouds"))
    // A clouds text of "2" aborts parsing with RuntimeException, leaving precipitation, mist and
    // thunderstorm unread.
    if ("2" == clouds.textValue()) throw RuntimeException("unexpected clouds value, value=" + clouds.textValue())

    precipitation.fromJson(JsonUtils.getJsonObject(json, "precipitation"))

    mist.fromJson(JsonUtils.getJsonObject(json, "mist"))

    thunderstorm.fromJson(JsonUtils.getJsonObject(json, "thunderstorm"))
    // Runs after clouds was read, so a thunderstorm overrides any parsed clouds value.
    if (thunderstorm.getHave()) {
      clouds.setText("overcast")
    }
  }

  fun getCloudCover(): Float {
    val clouds = clouds.textValue()
    val highClouds = highClouds.textValue()
    val lowCloudsOvercast = "overcast" == clouds
    val highCloudsOvercast = "overcast" == highClouds
    // Fraction 0 gives 1 only for overcast clouds. Fraction 0.3 gives 0.3 when high clouds are
    // overcast, even if low clouds are too, 0.7 when only low clouds are overcast, and 0
    // otherwise.
    if (cloudFraction == 0f) // fraction isn't provided
      return if (lowCloudsOvercast) 1f else 0f

    if (lowCloudsOvercast || highCloudsOvercast) {
      val lowCloudCoverRatio = (1f - cloudFraction)
      return if (highCloudsOvercast) cloudFraction
      else lowCloudCoverRatio
    }
    return 0f
  }

  val isOvercast: Boolean
    get() = "overcast" == clouds.textValue()

  fun copyFrom(p: Sky) {
    // Only status is taken from p at this level; each child parameter copies itself.
    status = p.status

    description.copyFrom(p.description)

    clouds.copyFrom(p.clouds)
    highClouds.copyFrom(p.highClouds)
    precipitation.copyFrom(p.precipitation)

    scale = p.scale

    mist.copyFrom(p.mist)

    thunderstorm.copyFrom(p.thunderstorm)
  }

  // set ratio between low and high clouds
  fun setCloudFraction(fraction: Float) {
    cloudFraction = fraction
  }

  override fun toString(): kotlin.String {
    val s = buildString {
      if (description.isProvided()) append("description  ").append(description).append("\n")
      if (clouds.isProvided()) append("clouds  ").append(clouds).append("\n")

      if (precipitation.isProvided())
        // Precipitation appears only as NameHasher.hash of its text, not the text itself.
        append("precipitation \n").append(app.cache.NameHasher.hash(precipitation.toString()))
          .append("\n")

      if (mist.isProvided()) append("mist  ").append(mist.toString()).append("\n")

      if (thunderstorm.isProvided()) append("thunderstorm  ").append(thunderstorm.toString()).append("\n")
    }

    return s
  }
}
