/*
 * Collects developer test hooks that act on the main fragment and its window. runTests first
 * reports and queries purchases, then starts a purchase flow through a billing service created for
 * the "rustore_new" key. When MpLogger.rd is set, it also posts work to the GL thread. The other
 * public methods open a new-landscapes guide in dialog mode, a landscape card, a comment URL, or
 * the landscape organizer scrolled to a fixed landscape.
 */
package app.navigation

import android.app.Activity
import app.billing.ProductType
import app.billing.PurchaseApi
import app.store.CoreModel
import app.task2.AppWindow
import rs.core.MpLogger
import rs.core.p
import rs.lib.android.billing.IAndroidBillingService
import app.guide.AndroidGuideController
import app.guide.NewLandscapesGuide
import yo.lib.mp.model.YoModel

class TestController(private val fragment: MainFragment) {
    private var seed = 3143256

    /**
     * The cast throws when the fragment has no activity attached.
     */
    private val activity: Activity
        get() {
            val tmp = fragment.activity
            return tmp as Activity
        }

    private fun getController(): AppWindow {
        return fragment.win
    }

    fun onStart() {
    }

    private fun runLandscapeCheck(testController: TestController) {
        // Only reads the current landscape on the GL thread; the value is discarded.
        testController.getController().glView.screen.landscape
    }

    fun runTests() {
        setupBilling()
        val host = this
        if (MpLogger.rd) {
            // Two tasks are posted one after the other on the GL thread; the finish message below
            // is logged without waiting for them.
            getController().glThreadController.runOnThread({ runLandscapeCheck(host) })
            val glThreadController = getController().glThreadController
            glThreadController.runOnThread { noop() }
        }

        p("TestController", "test: finished!")
    }

    private fun noop() {
    }

    /**
     * Reports the two unlimited SKUs, then queries purchases; the query task logs "ok" on finish
     * and is run by start() after its callback is set.
     */
    private fun queryProducts(purchaseApi: PurchaseApi) {
        var list = listOf("unlimited_monthly", "unlimited_yearly")
        purchaseApi.reportPurchases(ArrayList(list))
        val task = purchaseApi.queryPurchases(false)
        task.setOnFinishCallbackFun({ p("ok") })
        task.start()
    }

    private fun setupBilling() {
        val billingServiceFactory = checkNotNull(YoModel.billingServiceFactory)
        // The cast throws ClassCastException if the created service is not an
        // IAndroidBillingService.
        val service = billingServiceFactory.createBillingService("rustore_new") as IAndroidBillingService
        queryProducts(service)
        launchPurchaseFlow(service)
    }

    private fun launchPurchaseFlow(service: IAndroidBillingService) {
        val productId = YoModel.billingModel.getLifetimeSku()
        // Buys the lifetime SKU from the billing model as an in-app product; the callback only
        // logs the error value.
        service.launchPurchaseFlow(
            activity,
            -1,
            productId,
            null,
            ProductType.INAPP
        ) { error -> p("launchPurchaseFlow.onFinish(), error=$error") }
    }

    fun checkDebugMode() {
        if (!MpLogger.rd) {
        }
    }

    /**
     * The guide's flags are set before startGuide, so it starts in dialog mode with autoLaunch and
     * isReportedEmpty already on.
     */
    fun openGuide() {
        val controller = getController().getGuideController() as AndroidGuideController
        val guide = NewLandscapesGuide(controller)
        guide.autoLaunch = true
        guide.dialogMode = true
        guide.isReportedEmpty = true
        controller.startGuide(guide)
    }

    fun rateApp() {
        fragment.getLandscapeCardController().openLandscapeCard("com.yowindow.ocean", null)
    }

    fun openCommentLink() {
        val currentHost = CoreModel.getCurrentHost()
        val url =
            "http://landscape." + currentHost + "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.getLandscapeCardController().openUrl(url)
    }

    fun openLandscapeScreen() {
        val currentHost = CoreModel.getCurrentHost()
        // The same URL is used as the scroll target in params and as the id passed to the
        // organizer.
        val landscapeId = "http://landscape." + currentHost + "/l/2866"
        val getLandscape = HashMap<String, Any>()
        getLandscape.put("extra_scroll_to_landscape", landscapeId)
        getLandscape.put("extra_scroll_to_middle", true)
        val params: Map<String, Any>? = getLandscape
        // Called before the organizer window opens, so the fragment is notified first.
        fragment.onBeforeNativeWindowOpen()
        fragment.win.openLandscapeOrganizer(landscapeId, params)
    }
}
