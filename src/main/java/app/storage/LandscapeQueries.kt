/*
 * Reads, writes and deletes rows of the landscape table through a SQL driver. The select returns a
 * live Query that lists its table as landscape. Insert and delete run a statement and then call
 * notifyQueries with that same table name, so listeners on the select learn that its results may
 * have changed. Callers must pass values in the column order used by both statements, since
 * binding is positional.
 */
package app.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl

class LandscapeQueries(driver: app.cash.sqldelight.db.SqlDriver) : TransacterImpl(driver) {
    /**
     * Maps each row by cursor position, 0 to 17 in SELECT order. Columns read with !! throw on a
     * NULL value; only timestamp and the five text columns other than landscape_id may be null.
     * Rows come sorted by landscape_id.
     */
    public fun <T : Any> getAllLandscapesMapped(mapper: (
    landscape_id: String,
    is_new: Long,
    is_notified: Long,
    like_status: Long,
    is_reload_pending: Long,
    timestamp: Long?,
    portrait_info: String?,
    landscape_info: String?,
    files_expiration_gmt: Long,
    trial_days_counter: Long,
    is_trial_day_notification_pending: Long,
    trial_timestamp: Long,
    server_json: String?,
    views_json: String?,
    custom_json: String?,
    is_rewarded_trial: Long,
    open_counter: Long,
    server_version_check_timestamp: Long,
  ) -> T): Query<T> = Query(-382552839, arrayOf("landscape"), driver, "Landscape.sq",
            "getAll", """
    |SELECT landscape.landscape_id, landscape.is_new, landscape.is_notified, landscape.like_status, landscape.is_reload_pending, landscape.timestamp, landscape.portrait_info, landscape.landscape_info, landscape.files_expiration_gmt, landscape.trial_days_counter, landscape.is_trial_day_notification_pending, landscape.trial_timestamp, landscape.server_json, landscape.views_json, landscape.custom_json, landscape.is_rewarded_trial, landscape.open_counter, landscape.server_version_check_timestamp
    |FROM landscape
    |ORDER BY landscape_id""".trimMargin()) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getLong(3)!!,
        cursor.getLong(4)!!,
        cursor.getLong(5),
        cursor.getString(6),
        cursor.getString(7),
        cursor.getLong(8)!!,
        cursor.getLong(9)!!,
        cursor.getLong(10)!!,
        cursor.getLong(11)!!,
        cursor.getString(12),
        cursor.getString(13),
        cursor.getString(14),
        cursor.getLong(15)!!,
        cursor.getLong(16)!!,
        cursor.getLong(17)!!
      )
    }

  /**
   * Arguments go to the Landscape constructor positionally, so the lambda order must match its
   * property order.
   */
  public fun getAllLandscapes(): Query<Landscape> = getAllLandscapesMapped { landscape_id, is_new,
      is_notified, like_status, is_reload_pending, timestamp, portrait_info, landscape_info,
      files_expiration_gmt, trial_days_counter, is_trial_day_notification_pending, trial_timestamp,
      server_json, views_json, custom_json, is_rewarded_trial, open_counter,
      server_version_check_timestamp ->
    Landscape(
      landscape_id,
      is_new,
      is_notified,
      like_status,
      is_reload_pending,
      timestamp,
      portrait_info,
      landscape_info,
      files_expiration_gmt,
      trial_days_counter,
      is_trial_day_notification_pending,
      trial_timestamp,
      server_json,
      views_json,
      custom_json,
      is_rewarded_trial,
      open_counter,
      server_version_check_timestamp
    )
  }

  /**
   * SQLite's OR REPLACE deletes any row that violates a uniqueness constraint before inserting, so
   * this call also serves as an update.
   */
  public fun insertLandscape(
    landscape_id: String,
    isNew: Long,
    isNotified: Long,
    likeStatus: Long,
    isReloadPending: Long,
    timestamp: Long?,
    portraitInfo: String?,
    landscapeInfo: String?,
    filesExpirationGmt: Long,
    trialDaysCounter: Long,
    isTrialDayNotificationPending: Long,
    trialTimestamp: Long,
    serverJson: String?,
    viewsJson: String?,
    customJson: String?,
    isRewardedTrial: Long,
    openCounter: Long,
    serverVersionCheckTimestamp: Long,
  ) {
    // The 18 passed here must equal the number of placeholders, and bind indices run 0 to 17 in
    // column order.
    driver.execute(-316977849, """
        |INSERT OR REPLACE INTO landscape(
        |    landscape_id,
        |    is_new,
        |    is_notified,
        |    like_status,
        |    is_reload_pending,
        |    timestamp,
        |    portrait_info,
        |    landscape_info,
        |    files_expiration_gmt,
        |    trial_days_counter,
        |    is_trial_day_notification_pending,
        |    trial_timestamp,
        |    server_json,
        |    views_json,
        |    custom_json,
        |    is_rewarded_trial,
        |    open_counter,
        |    server_version_check_timestamp
        |) VALUES(
        |    ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?
        |)
        """.trimMargin(), 18) {
      bindString(0, landscape_id)
      bindLong(1, isNew)
      bindLong(2, isNotified)
      bindLong(3, likeStatus)
      bindLong(4, isReloadPending)
      // A null timestamp binds SQL NULL.
      bindLong(5, timestamp)
      bindString(6, portraitInfo)
      bindString(7, landscapeInfo)
      bindLong(8, filesExpirationGmt)
      bindLong(9, trialDaysCounter)
      bindLong(10, isTrialDayNotificationPending)
      bindLong(11, trialTimestamp)
      bindString(12, serverJson)
      bindString(13, viewsJson)
      bindString(14, customJson)
      bindLong(15, isRewardedTrial)
      bindLong(16, openCounter)
      bindLong(17, serverVersionCheckTimestamp)
    }
    // Notification runs after the statement, under the same identifier. It names the landscape
    // table, so the getAll query's listeners fire.
    notifyQueries(-316977849) { emit ->
      emit("landscape")
    }
  }

  /**
   * Deleting an id that is not present removes nothing but still notifies listeners.
   */
  public fun deleteLandscape(landscape_id: String) {
    driver.execute(-468643783, """DELETE FROM landscape WHERE landscape_id = ?""", 1) {
      bindString(0, landscape_id)
    }
    notifyQueries(-468643783) { emit ->
      emit("landscape")
    }
  }
}
