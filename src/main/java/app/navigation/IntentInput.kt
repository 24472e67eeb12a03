/*
 * Translates a launching Intent into the fields of NamedItem: tag holds a location id, title a
 * file or content URI to open, startTime and endTime the parsed date and time extras, enabled the
 * live flag, and visible whether this is a plain launch. The location comes first from the
 * locationId extra, then, for VIEW intents, from a JSON body's geoname_id or a weather URL's
 * location_id query. VIEW data that is neither JSON nor a web URL or path is checked as a file or
 * content URI. Notification categories are logged to Analytics and may redirect the location to
 * "#home".
 */
package app.navigation

import android.content.Intent
import android.net.Uri
import app.background.AppHost
import app.location.CityIdResolver
import app.task2.NamedItem
import org.json.JSONException
import org.json.JSONObject
import media.ContentUriResolver
import rs.core.file.FileUtils
import rs.core.log
import util.json.JsonUtils
import analytics.Analytics
import time.TimeUtils
import yo.activity.YoActivityInputException
import java.util.regex.Pattern

class IntentInput : NamedItem() {
    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.action
        var dataString = intent.dataString
        this.tag = intent.getStringExtra("locationId")

        // An id from the extras must carry either a "#" marker or a "gn:" prefix, otherwise
        // parsing stops with IllegalStateException.
        if (tag != null && !tag!!.contains("#") && !tag!!.contains("gn:")) {
            throw IllegalStateException("gn missing, id=" + tag)
        }

        if (action == Intent.ACTION_VIEW && dataString != null && dataString != "error") {
            var myobj: JSONObject? = null
            // The data is searched for an id only when the extras gave none; otherwise myobj stays
            // null, which sends the data on to the URI handling below.
            if (tag == null) {
                try {
                    myobj = JSONObject(dataString)
                    var id = JsonUtils.getString(myobj, "geoname_id")
                    // A geoname id without the "gn:" prefix is passed through
                    // CityIdResolver.normalize before it becomes the tag.
                    if (id != null  && !id.contains("gn:")) {
                        id = CityIdResolver.normalize(id)
                    }

                    tag = id
                } catch (e: JSONException) {
                    // Data that is not JSON resets myobj to null, so both the weather URL check
                    // and the URI handling below still run.
                    myobj = null
                }

                if (tag == null && dataString.indexOf("http://") != -1) {
                    val u = Uri.parse(dataString)
                    val matcher = weatherUrlPattern.matcher(dataString!!)
                    if (matcher.matches()) {
                        tag = u.getQueryParameter("location_id")
                        if (tag != null && !tag!!.contains("gn:")) {
                            throw IllegalStateException("gn missing, id=" + tag)
                        }
                    }
                }
            }

            // Web URLs and file paths are cleared here, so only other schemes can set title; data
            // that parsed as JSON skips this whole block.
            if (myobj == null) {
                if (dataString.indexOf("http://") == 0 || dataString.indexOf("https://") == 0 || FileUtils.isPath(dataString)) {
                    dataString = null
                }

                if (dataString != null) {
                    log("YoActivityInput", "parse: view " + dataString)
                    val dataUri = intent.data ?: throw IllegalStateException("Required value was null.")
                    val scheme = dataUri.scheme
                    if (scheme != null && scheme.contains("file")) {
                        this.title = dataUri.toString()
                    }
                    if (scheme != null && scheme.contains("content")) {
                        val uri = dataUri.toString()
                        val contentUri = ContentUriResolver.resolve(uri)
                        val lastPathSegment = dataUri.lastPathSegment
                        // A ".yla" last segment is accepted without checking the resolved content.
                        // Other content must resolve to a video or image to set title, and an
                        // unresolvable URI aborts with YoActivityInputException.
                        if (lastPathSegment != null && lastPathSegment.endsWith(".yla")) {
                            this.title = dataUri.toString()
                        } else if (contentUri == null) {
                            this.title = null
                            throw YoActivityInputException("Can not open uri")
                        } else {
                            if (contentUri.isVideo || contentUri.isImage) {
                                this.title = dataUri.toString()
                            }
                        }
                    }
                }
            }
        } // view
        //handle notification intent
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification") || intent.hasCategory("alert_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics.logEvent("temperature_leap_notification_app_opened", null)
            }
            if (intent.hasCategory("alert_notification")) {
                Analytics.logEvent("alert_notification_app_opened", null)
                tag = "#home"
            }

            // An id equal to the home location's id is rewritten to "#home", so visible can still
            // come out true for it below.
            if (tag != null && tag == AppHost.model.locationManager.getHomeId()) tag = "#home"
        }


        this.startTime = TimeUtils.parseTime(intent.getStringExtra("date"))
        this.endTime = TimeUtils.parseTime(intent.getStringExtra("time"))

        this.enabled = intent.getBooleanExtra("live", false)

        // visible is true only for a plain launch: no action or MAIN, home or no location, no
        // date or time, no opened file and no origin extra.
        this.visible = (action == null || Intent.ACTION_MAIN == action) && (tag == null || "#home" == tag) && TimeUtils.isUnset(this.endTime) && TimeUtils.isUnset(this.startTime) && this.title == null && intent.getStringExtra("origin") == null
    }

    companion object {
        private val weatherUrlPattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
