package weather

/**
 * Where a weather report comes from.
 */
class SourceInfo {

    /**
     * One source: the provider id (e.g. "dwd"), the attribution text that must be shown and a link
     * to the provider.
     */
    class Source(var source: String?, var attribution: String? = null, var link: String? = null)
}
