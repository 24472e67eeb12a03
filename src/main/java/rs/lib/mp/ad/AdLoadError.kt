package rs.lib.mp.ad

import rs.core.RsError

/**
 * The error an ad load ends with, carrying the network's error code.
 */
class AdLoadError(val code: Int) : RsError("adLoadError", null, "code=$code")
