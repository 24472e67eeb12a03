package ads

/**
 * The error code of a failed ad load.
 */
class ErrorHolder {
    var code: Int = 0
}
