package base

import android.content.Context

/**
 * The ad context: the Android context that an ad provider loads its ads (banners, native ads,
 * interstitials) with.
 */
class RadarRequestApi(val context: Context)
