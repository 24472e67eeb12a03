package yo.activity

/** A launch intent the app can't read (IntentInput.parseIntent). */
class YoActivityInputException(message: String?) : Exception(message)
