/*
 * Immutable row of landscape state with eighteen columns. The timestamp, the two info fields and
 * the three JSON fields may be null, and every other non-string field is a Long.
 */
package app.storage

public data class Landscape(
  public val landscape_id: String,
  public val isNew: Long,
  public val isNotified: Long,
  public val likeStatus: Long,
  public val isReloadPending: Long,
  public val timestamp: Long?,
  public val portraitInfo: String?,
  public val landscapeInfo: String?,
  public val filesExpirationGmt: Long,
  public val trialDaysCounter: Long,
  public val isTrialDayNotificationPending: Long,
  public val trialTimestamp: Long,
  public val serverJson: String?,
  public val viewsJson: String?,
  public val customJson: String?,
  public val isRewardedTrial: Long,
  public val openCounter: Long,
  public val serverVersionCheckTimestamp: Long,
) {
  /**
   * Labels each value with a snake_case name instead of the property name, so isNew prints as
   * is_new. Null fields print as null, and the three JSON strings are printed in full, which can
   * make the output long.
   */
  override fun toString(): String = "Landscape(landscape_id=$landscape_id" +
      ", is_new=$isNew" +
      ", is_notified=$isNotified" +
      ", like_status=$likeStatus" +
      ", is_reload_pending=$isReloadPending" +
      ", timestamp=$timestamp" +
      ", portrait_info=$portraitInfo" +
      ", landscape_info=$landscapeInfo" +
      ", files_expiration_gmt=$filesExpirationGmt" +
      ", trial_days_counter=$trialDaysCounter" +
      ", is_trial_day_notification_pending=$isTrialDayNotificationPending" +
      ", trial_timestamp=$trialTimestamp" +
      ", server_json=$serverJson" +
      ", views_json=$viewsJson" +
      ", custom_json=$customJson" +
      ", is_rewarded_trial=$isRewardedTrial" +
      ", open_counter=$openCounter" +
      ", server_version_check_timestamp=$serverVersionCheckTimestamp)"
}
