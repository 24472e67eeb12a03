package support

import yo.lib.mp.model.YoModel

/**
 * Whether billing runs: a billing service is attached to the model's billing controller, which
 * YoModel.start does only for the free edition when a billing service factory was given.
 */
object BillingSupport {
    fun isEnabled(): Boolean = YoModel.billingController.isServiceAttached()
}
