package alarm

/**
 * The host's alarm controller, made once the host has loaded. No file calls a member of it (the
 * alarm shown in the main screen is app.navigation.AlarmController), so it has none.
 */
class AlarmController
