package app.widget4;

/**
 * The notification time bar's click intents: header (day) cells and item cells
 * (OngoingNotification implements it; the bar's cells call createPendingIntent).
 */
public interface TimeBarUiFactory extends PendingIntentProvider {
}
