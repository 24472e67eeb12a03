package yo.lib.mp.model

import app.http.transfer.TransferManager
import platform.XmlLocator
import yo.app.R

/**
 * The platform side of YoModel's load: where the remote config defaults are and the start of the
 * device's network watch.
 */
object YoModelHelper {
    /**
     * The remote config defaults resource (res/xml/remote_config_defaults.xml) that
     * RemoteConfigLoadTask sets before the remote config counts as loaded.
     */
    val remoteConfigDefaultsXmlLocator = XmlLocator(R.xml.remote_config_defaults)

    /**
     * Called once the model's options have loaded. The code shows no more than its name and its
     * place in the load: from here on the device's network changes are watched
     * (TransferManager's default network callback), so the downloads that follow hear of them.
     */
    fun initNetworking() {
        TransferManager.getNetworkChange()
    }
}
