package app.task2

import image.bitmap2.EncodedImage
import rs.lib.mp.ui.Layout
import rs.lib.mp.ui.ListMenuItem
import rs.lib.mp.ui.Menu
import dialogs.BaseRewardDialog as Dialog
import dialogs.BaseDialog as ScreenshotHelper
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import app.promo.PromoBase
import banner.OfferBanner

/**
 * Platform window contract. Subclasses supply lifecycle, dialogs, export, sharing and navigation,
 * and the win field links back to the owning AppWindow.
 */
abstract class HostWindowBase(val win: AppWindow) {
    abstract val layout: Layout

    abstract fun isVisible(): Boolean

    abstract fun isLoading(): Boolean

    abstract fun getScreenshotHelper(): ScreenshotHelper

    abstract fun onStart()

    abstract fun onStop()

    abstract fun onResume()

    abstract fun onPause()

    abstract fun showSaleOffer()

    abstract fun openTvMenu()

    abstract fun openHomeLandscape(flag: Boolean)

    abstract fun notifyError(message: String, text: String)

    abstract fun reloadData()

    abstract fun setTitle(title: String)

    abstract fun showProgress()

    abstract fun hideProgress()

    abstract fun showAlert(message: String, onDismiss: () -> Unit)

    abstract fun bindLocation(model: GeoLandscapeBindingDialogViewModel, callback: (String?) -> Unit)

    /**
     * The returned task does not run the export by itself. The callback is optional and defaults
     * to null.
     */
    abstract fun createExportTask(
        path: String,
        format: Int,
        callback: (() -> Unit)? = null,
    ): UrlTask

    abstract fun showToast(message: String, length: ClipLength)

    abstract fun buildMenu(menuItems: ArrayList<ListMenuItem>): Menu

    enum class DialogAction {
        DONE,
        BACK,
    }

    enum class ClipLength {
        SHORT,
        LONG,
    }

    abstract fun createDialog(title: String?, message: String?, kind: Int): Dialog

    abstract fun sendEvent(category: String?, params: Map<*, *>?, listener: ((LandscapeOrganizerResult) -> Unit)?)

    abstract fun shareFile(path: String, title: String)

    abstract fun startExport(sourcePath: ExportSource, exportType: EncodedImage.ImageFormat, completed: (EncodedImage?) -> Unit)

    /**
     * CameraSource and GallerySource are fixed sources. Only UriSource carries a uri string.
     */
    sealed class ExportSource {
        data object CameraSource : ExportSource()
        data object GallerySource : ExportSource()
        data class UriSource(val uri: String) : ExportSource()
    }

    abstract fun openLink(link: String)

    abstract fun canOpen(text: String, description: String, code: String): Boolean

    abstract fun hideKeyboard()

    /** A new promo card of the window; see [PromoBase] for what it shows. */
    open fun createPromo(): PromoBase = PromoBase()

    /** A new full version promo of the window; see [app.promo.FullVersionPromo] for what it shows. */
    open fun createPromo(title: String?, info: String?, kind: Int) = app.promo.FullVersionPromo(title, info, kind)

    /** A new message of the window; see [message.MessageBuilder] for what it shows. */
    open fun createMessage() = message.MessageBuilder()

    /** A new offer banner of the window; see [OfferBanner] for what it shows. */
    open fun createOfferBanner(): OfferBanner = OfferBanner()

    /** A new prompt of the window; see [NativeDialogBuilder] for what it shows. */
    open fun createDialogBuilder(): NativeDialogBuilder = NativeDialogBuilder()

    /** The promo guide of a single instance; its screen is shown nowhere, so there is none. */
    open fun showSingleInstanceGuide() {
    }

    /**
     * Options are reset and committed before the window reloads, so the reload reads the default
     * values.
     */
    open fun resetToDefaults() {
        AppOptions.reset()
        YoModel.options.save()
        win.reload()
    }

    abstract fun openLandscape(
        name: String,
        previewPath: EncodedImage,
        exporter: EncodedImage?,
        procedure: (DialogAction, EncodedImage?) -> Unit,
    )

    abstract fun dismiss()

    abstract fun refresh()

    abstract fun close()

    abstract fun onOverflowMenuItemClick(itemId: Int)
}
