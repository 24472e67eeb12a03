package ads

/**
 * How an ad load ended: [code] is the error code of the failed load, null when an ad loaded.
 */
class AdLoadResult {
    var code: Int? = null
}
