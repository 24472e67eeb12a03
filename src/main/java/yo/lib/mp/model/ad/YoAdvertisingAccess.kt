package yo.lib.mp.model.ad

import ads.StateListener
import yo.lib.mp.model.YoAdvertising

/**
 * Where the ad owners find the app's advertising: the primary ad provider (the active network)
 * and the advertising model. The host sets both when it starts advertising.
 */
object YoAdvertisingAccess {
    var primaryAdvertising: StateListener? = null
    var advertising: YoAdvertising? = null
}
