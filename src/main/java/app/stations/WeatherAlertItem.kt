/*
 * Presents one weather alert for display: a severity color, the affected areas, the description
 * and a time-range text. The time range is built from the alert's effective and expiry times in
 * the location's time zone. The location is looked up once at construction, and both time records
 * are created lazily on first use. timeText chooses between the expired, live, future and plain
 * forms using isExpired and isLive, which both derive from those two records.
 */
package app.stations

import alerts.WeatherAlert
import i18n.Localizer
import app.location.LocationRepository
import app.time.ForecastState
import time.TimeUtils
import rs.lib.mp.ui.Actor

class WeatherAlertItem(val alert: WeatherAlert) : Actor() {
    /**
     * Resolved once at construction; both time records use this location's time zone.
     */
    private val location = LocationRepository.requireById(this.alert.getLocationId())

    val eventDescription: String? get() = alert.getDescription()

    val hasDetails: Boolean get() = alert.getDescription() != null || alert.getInstruction() != null

    /**
     * Severities extreme, severe and moderate map to fixed colors; any other value, including
     * null, gets the last one.
     */
    val severityColor: Int
        get() {
            if (alert.getSeverity() == "extreme") return 0xaf1900
            if (alert.getSeverity() == "severe") return 0xc67711
            if (alert.getSeverity() == "moderate") return 0x117eb1
            return 0x69b3c5
        }

    val defaultColor: Int get() = 0x6a9343


    val areas: Array<String>?
        get() = alert.getAreaList()?.getAreas()

    /**
     * Built from the alert's effective time; null when that time is unset.
     */
    val record: ForecastState? by lazy { createCurrentRecord(this) }

    /**
     * Built from the alert's expiry time; null when that time is unset.
     */
    val currentRecord: ForecastState? by lazy { createRecord(this) }


    val timeText: String
        get() {
            val record = record
            val currentRecord = currentRecord
            if (this.isExpired) return Localizer.translate("Weather expired")
            if (isLive) {
                val result = Localizer.translate("LIVE")
                if (currentRecord == null) return result
                return result + " — " + timeTextCurrent
            }

            // A future effective time shows the range to expiry. Across days in one year it is two
            // short dates with the year; across years it is two full dates; within one day it is
            // the date with both times.
            if (record != null && currentRecord != null && record.isFuture()) {
                val from = record.getLocalTime()
                val to = currentRecord.getLocalTime()
                if (TimeUtils.getDay(from) != TimeUtils.getDay(to)) {
                    if (TimeUtils.getYear(from) == TimeUtils.getYear(to)) {
                        return TimeUtils.formatWithYear(TimeUtils.getYear(from), TimeUtils.formatShortDate(from) + " — " + TimeUtils.formatShortDate(to))
                    }
                    return TimeUtils.formatDate(from) + " — " + TimeUtils.formatDate(to)
                }
                return TimeUtils.formatDate(from) + " " + TimeUtils.formatTime(from) + " — " + TimeUtils.formatTime(to)
            }

            val result = this.timeTextRecord
            if (currentRecord == null) return result
            return result + " — " + this.timeTextCurrent
        }

    /**
     * True only when an expiry exists and lies in the past, so an alert without an expiry never
     * counts as expired.
     */
    val isExpired: Boolean
        get() {
            val currentRecord = this.currentRecord
            return currentRecord != null && currentRecord.isPast()
        }

    val isLive: Boolean
        get() {
            val record = record
            if (record == null || !record.isPast()) return false
            return !this.isExpired
        }

    private val timeTextCurrent: String
        get() {
            val currentRecord = currentRecord ?: return "?"
            // Uses the short format when the expiry is today, or when both the expiry and the
            // effective time are tomorrow.
            if (currentRecord.isToday() || currentRecord.isTomorrow() && record?.isTomorrow() == true) {
                return currentRecord.formatShort()
            }
            return currentRecord.formatLong()
        }

    private val timeTextRecord: String
        get() {
            val record = record ?: return "?"
            // The effective time uses the short format only when it is today and the expiry is
            // soon.
            if (record.isToday() && currentRecord?.isSoon() == true) {
                return record.formatShort()
            }
            return record.formatLong()
        }

    override fun onDispose() {
    }

    companion object {
        private fun createRecord(item: WeatherAlertItem): ForecastState? {
            val calendar = item.alert.getExpires()
            if (TimeUtils.isUnset(calendar)) return null
            return ForecastState(calendar, item.location.getTimeZone())
        }

        private fun createCurrentRecord(item: WeatherAlertItem): ForecastState? {
            val calendar = item.alert.getEffective()
            if (TimeUtils.isUnset(calendar)) return null
            return ForecastState(calendar, item.location.getTimeZone())
        }
    }
}
