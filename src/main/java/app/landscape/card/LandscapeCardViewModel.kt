/*
 * Runs one landscape card screen, from loading its item through to reporting a result.
 * initWithArgs must run first: it stores the argument bundle that locationId, isGeoBinding and
 * sendDone read, builds the LandscapeViewItem from JSON, and may start a manifest load. State
 * reaches the view in two ways: PrimitiveEvent fields and lateinit callbacks, which the view must
 * assign before calling the methods that use them. User actions such as tap, menu, picker, reward
 * result and save end in sendDone. sendDone merges the original arguments, extras and the geo
 * binding selection into a DoneResult for onFinish. manifestLoadTask tracks the manifest load, so
 * only one load runs and dispose can cancel it.
 */
package app.landscape.card

import app.category.AuthorLandscapeRepository
import app.category.RecentLandscapeRepository
import config.FeatureFlags
import app.landscape.control.LandscapeActions
import app.data.Bundle2 as Bundle
import app.eraser.LandscapeResult
import i18n.Localizer.localize
import i18n.Localizer.format as localizeFormatted
import ui.ButtonState
import app.model.DoneResult
import app.map.MapRequest
import uimodel.ProgressState
import app.model.PropertyItem
import app.model.ToastMessage
import app.settings.ActionModeState
import app.settings.LandscapeEditorResult
import app.settings.LandscapeViewItem
import app.source.FileLandscapeRepository
import landscape.saver.LandscapeSaver
import app.store.CoreModel
import rs.core.MpLogger
import rs.core.d
import rs.core.p
import rs.core.event.PrimitiveEvent
import util.json.JsonUtils
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.ui.Actor
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.BooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

/**
 * State lives between initWithArgs and onDispose. updateButtons, saveLandscape and sendDone call
 * the lateinit callbacks without checks, so those callbacks must be assigned first.
 */
class LandscapeCardViewModel : Actor() {
    /**
     * Stays null until initWithArgs. title, propertyItems and isRemoteOrNativeLandscape throw
     * through checkNotNull if read earlier. A successful manifest load or an editor result for the
     * same id replaces it.
     */
    val landscapeItem = PrimitiveEvent<LandscapeViewItem?>(null)
    /**
     * updateMenuFlags recomputes these flags, and onMenuAction expects action ids taken from them.
     */
    val openState = PrimitiveEvent<ActionModeState>(ActionModeState(false))
    val deleteConfirmation = PrimitiveEvent<ButtonState>(ButtonState(false))
    /**
     * onPickerItemSelected reads its items by position and passes any Int entry to
     * onSecondaryAction.
     */
    val secondaryDialogState = PrimitiveEvent<ButtonState>(ButtonState(false))
    /**
     * Rebuilt from buildPropertiesUi on every read, so it always reflects the current manifest and
     * repo values.
     */
    val propertyItems: List<PropertyItem>
        get() {
            val ui = buildPropertiesUi()
            if (ui == null) return emptyList()
            val items = mutableListOf<PropertyItem>()
            ui.children.forEachIndexed { index, child ->
                if (child.development && !MpLogger.rd) return@forEachIndexed
                if (child is LandscapeCheckBox) items.add(
                    landscapeCheckBox(child).apply {
                        // index keeps the child's position in ui.children, not in the filtered
                        // list, so onPropertyChanged can find the control. Example: children
                        // [checkbox, other control, checkbox] give two items with index 0 and 2.
                        this.index = index
                    }
                )
            }
            return items
        }

    /**
     * The first access reads locationId, so it needs the arguments set by initWithArgs.
     */
    val geoBindingViewModel: GeoLandscapeBindingDialogViewModel by lazy { createGeoBindingViewModel() }
    /**
     * Assigned once by initWithArgs. Any earlier read throws UninitializedPropertyAccessException,
     * because the property is lateinit.
     */
    private lateinit var arguments: Bundle

    private val landscapeActions = LandscapeActions()

    val title: String
        get() {
            val item = checkNotNull(landscapeItem.value)
            // A shown title that is null falls back to "Landscape". The random category gets its
            // own label only when showTitle is false.
            return when {
                item.showTitle ->
                    item.title ?: localize("Landscape")
                item.category == "random" ->
                    localize("Random landscape")
                else ->
                    localize("Landscape")
            }
        }

    fun onLandscapeTapped() {
        tryOpenLandscape()
    }
    fun onUnlockClicked() {
        tryOpenLandscape()
    }
    /**
     * Ids other than the two handled ones are ignored, and so is the call when no item is loaded.
     */
    fun onSecondaryAction(actionId: Int) {
        val item = landscapeItem.value ?: return
        when (actionId) {
            16777216 ->
                landscapeActions.edit(item)
            268435456 ->
                landscapeActions.eraseSky(item)
        }
    }

    /** An entry of the secondary picker (secondaryDialogState's items): an action id goes to onSecondaryAction. */
    fun onPickerItemSelected(position: Int) {
        // A position outside items, or a non-Int entry, returns without any action.
        val actionId = secondaryDialogState.value.items?.getOrNull(position) as? Int ?: return
        onSecondaryAction(actionId)
    }

    // actionId is one of the menu flags set in updateMenuFlags()
    fun onMenuAction(actionId: Int) {
        // Returns when no item is loaded, even for actions that never use item.
        val item = landscapeItem.value ?: return
        when (actionId) {
            4096 -> {
                askDeleteLandscape()
            }
            65536 -> {
                sendDone(18)
            }
            1048576 -> {
                sendDone(17)
            }
            268435456 ->
                requestSkyErase()
            1 -> {
                landscapeActions.open(item)
            }
        }
    }

    fun onSkyEraser(skyEraserResult: LandscapeResult) {
        landscapeActions.handleSkyEraserResult(skyEraserResult)
    }

    /**
     * choiceIndex is PropertyItem.index, the position in ui.children. The cast throws if that
     * child is not a checkbox, and checkNotNull throws for a control without a repo. The UI is
     * rebuilt here, so for picture manifests a new WaterRepo or IceRepo writes straight to
     * AppOptions.
     */
    fun onPropertyChanged(choiceIndex: Int, isOn: Boolean) {
        val ui = buildPropertiesUi() ?: return

        val control = ui.children[choiceIndex] as LandscapeCheckBox
        checkNotNull(control.repo).b = isOn
        p("LandscapeOrganizer::LandscapeCardViewModel", "onLandscapePropertyChanged: ${control.id} -> $isOn")
    }

    /**
     * False when the argument bundle has no such flag.
     */
    fun isGeoBinding(): Boolean = arguments.getBoolean("isGeoLocation", false)

    fun isRemoteOrNativeLandscape(): Boolean {
        val landscapeId = checkNotNull(landscapeItem.value).landscapeId
        return LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)
    }

    /**
     * Optional, unlike the lateinit callbacks. tryOpenLandscape invokes it only when set, and
     * onDispose clears it.
     */
    var onWatchAdRequested: (() -> Unit)? = null

    lateinit var onVideoSectionUpdated: (Boolean) -> Unit
    lateinit var onOpenButtonUpdated: (ProgressState) -> Unit
    lateinit var onUnlockButtonUpdated: (ProgressState) -> Unit
    lateinit var onProgressViewVisibilityChanged: (Boolean) -> Unit
    lateinit var onShowToast: (ToastMessage) -> Unit
    lateinit var onEditLandscape: (MapRequest) -> Unit

    lateinit var onFinish: (DoneResult) -> Unit
    /**
     * Set by onLandscapeSelected. It makes hasUnsavedChanges report true and adds "edited" to the
     * finish bundle.
     */
    private var landscapeEdited: Boolean = false

    private var debugUi: Boolean = false
    var onManifestLoaded: ((Boolean) -> Unit)? = null

    /**
     * Non-null while a load is in flight, which stops loadLandscapeInfo from starting a second
     * task.
     */
    private var manifestLoadTask: Task2? = null

    override fun onDispose() {
        deleteConfirmation.dispose()
        secondaryDialogState.dispose()
        landscapeActions.dispose()
        cancelManifestLoad()
        onWatchAdRequested = null
        onManifestLoaded = null
    }

    fun onOpenAction() {
        tryOpenLandscape()
    }

    /**
     * Both refresh paths recompute the open, unlock and video-section states from the current
     * license.
     */
    fun refreshVideoSection() = updateButtons()
    fun refreshPurchaseState() {
        updateButtons()
    }

    private fun requestSkyErase() {
        val item = landscapeItem.value ?: return
        // Only author items may reach here; any other category throws IllegalStateException.
        check(item.category == "author")
        val landscapeInfo = item.landscapeInfo
        if (landscapeInfo == null) return

        // If the default view was already sky-auto-masked, the card finishes with code 19 instead
        // of opening the eraser.
        if (landscapeInfo.defaultView.manifest.wasSkyAutoMasked) {
            sendDone(19)
            return
        }
        landscapeActions.eraseSky(item)
    }

    fun openSurprise(landscapeId: String) {
        val data = Bundle()
        data.putString("surprise_id", landscapeId)
        // The surprise id travels under "surprise_id" together with code 14.
        sendDone(14, data)
    }

    /**
     * Besides returning true, this already calls sendDone, so onFinish fires during the check. An
     * edit takes precedence over a binding change. Example: argument binding "a" with selection
     * "b" sends code 10 and returns true.
     */
    fun hasUnsavedChanges(): Boolean {
        if (landscapeEdited) {
            sendDone(13)
            return true
        }
        if (geoLandscapeBinding != geoBindingViewModel.selectedId.value) {
            sendDone(10)
            return true
        }
        return false
    }

    fun initWithArgs(args: Bundle) {
        arguments = args
        val itemString = args.getString("item")
        val item = LandscapeViewItem.fromJson(JsonUtils.parse(itemString))
        // The info comes from the shared collection and may be null if that id is not there yet.
        item.landscapeInfo = LandscapeInfoCollection.getOrNull(item.landscapeId)
        landscapeItem.value = item
        val viewItem = landscapeItem.value ?: error("landscapeItem.value is null unexpectedly, itemString=$itemString")
        p("LandscapeOrganizer::LandscapeCardViewModel", "onViewCreated: $viewItem")
        // Menu flags are computed before any manifest load; onManifestLoaded recomputes them once
        // the load succeeds.
        updateMenuFlags()

        val landscapeInfo = viewItem.landscapeInfo
        // A native landscape without a manifest skips the manifest load here.
        if (landscapeInfo == null || !landscapeInfo.hasManifest) {
            // A load starts only when the info or its manifest is missing and the id is not
            // native.
            if (!LandscapeInfo.isNative(viewItem.landscapeId)) {
                loadLandscapeInfo()
            }
        }
        if (isGeoBinding()) {
            // Seeds the selection from the arguments, so hasUnsavedChanges compares against the
            // starting value.
            geoBindingViewModel.selectedId.value = geoLandscapeBinding
        }
        // Forwards LandscapeActions events: map requests go to onEditLandscape, and editor results
        // go to onLandscapeSelected.
        landscapeActions.mapRequestEvent.add {
            onEditLandscape(it)
        }
        landscapeActions.editorResultEvent.add {
            onLandscapeSelected(it)
        }
    }

    /**
     * Three outcomes. If a task is running, nothing happens. If the item has no manifest, a task
     * starts and reports through onManifestLoaded. Otherwise the onManifestLoaded callback, if
     * set, gets true at once.
     */
    fun loadLandscapeInfo() {
        if (manifestLoadTask != null) {
            d("LandscapeOrganizer::LandscapeCardViewModel", "loadLandscapeInfo: manifest already loading ...")
            return
        }
        val itemValue = landscapeItem.value ?: return
        if (!itemValue.hasManifest) {
            p("LandscapeOrganizer::LandscapeCardViewModel", "loadLandscapeInfo")
            val task = LandscapeManifestLoadTask(itemValue.landscapeId)
            task.onFinishSignal.add {
                onManifestLoaded(task, itemValue, it)
            }
            manifestLoadTask = task
            task.start()
            return
        }
        val listener = onManifestLoaded ?: return
        listener(true)

    }

    private fun tryOpenLandscape() {
        val licenseManager = YoModel.licenseManager
        val landscapeItem = landscapeItem.value ?: error("landscapeItem.value is null")
        // A free license with a premium item, where the CoreModel check also holds, asks for an ad
        // instead of finishing. Otherwise the card finishes with code 10.
        if (licenseManager.isFree && landscapeItem.isPremium && CoreModel.isNotRuStoreTv()) {
            onWatchAdRequested?.invoke()
            return
        }
        finishWithResult()
    }

    /**
     * The landscape id is passed as the uri of the DoneResult. The flags are added only when true.
     */
    private fun finishWithResult(adWatched: Boolean = false) {
        val result = Bundle()
        if (landscapeEdited) {
            result.putBoolean("edited", true)
        }
        if (adWatched) {
            result.putBoolean("landscape_unlocked", true)
        }
        val item = checkNotNull(landscapeItem.value)
        sendDone(10, result, item.landscapeId)
    }

    private fun onLandscapeSelected(landscapeEditorResult: LandscapeEditorResult?) {
        if (landscapeEditorResult == null) return
        // Any non-null id marks the card edited, even when the id differs from the shown item.
        val landscapeId = landscapeEditorResult.landscapeId ?: return
        landscapeEdited = true
        val item = landscapeItem.value ?: return
        // A different id finishes with code 13. The same id is rebuilt as an author item, and
        // checkNotNull throws if the collection lacks it.
        if (item.landscapeId != landscapeId) {
            sendDone(13)
            return
        }
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val newItem = FileLandscapeRepository.createItemForCategory("author", info)
        landscapeItem.value = newItem
    }

    fun onRewardedVideoFinished(result: RewardedVideoResult) {
        p("onRewardedVideoFinish(), result=" + result.id)
        // Results with these three ids return without changing trial mode or finishing.
        if (result.id == 6
            || result.id == 2
            || result.id == 5) {
            return
        }
        // requireLandscapeInfo throws when the item has no info. The unlock extra in the finish
        // bundle equals wasAdWatched.
        LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(
            requireLandscapeInfo(),
            result.wasAdWatched())
        finishWithResult(result.wasAdWatched())
    }

    fun saveLandscape() {
        onProgressViewVisibilityChanged(true)
        val landscapeItem = landscapeItem.value ?: return
        // Routes by category: author and recent items go to their repositories, and the callback
        // result reaches onSaveFinished, which hides the progress view. Any other category throws.
        when (landscapeItem.category) {
            "author" -> {
                AuthorLandscapeRepository.deleteLandscape(landscapeItem) {
                    onAuthorSaveResult(it)
                }
            }
            "recent" -> {
                RecentLandscapeRepository.deleteLandscape(landscapeItem) {
                    onRecentSaveResult(it)
                }
            }
            else -> error("Not implemented")
        }
    }

    fun cancelLoading() {
        cancelManifestLoad()
    }

    private fun createGeoBindingViewModel(): GeoLandscapeBindingDialogViewModel {
        return GeoLandscapeBindingDialogViewModel(locationId)
    }

    private fun onManifestLoaded(task: LandscapeManifestLoadTask, item: LandscapeViewItem, status: TaskResult) {
        // On success, the info is attached only if the item lacked one; an existing info is kept.
        // The menu is then recomputed and the item republished.
        if (task.isSuccess()) {
            p("LandscapeOrganizer::LandscapeCardViewModel", "manifest loaded=${task.isSuccess()}")
            val landscapeInfo = LandscapeInfoCollection.getOrNull(item.landscapeId)
            if (landscapeInfo != null) {
                if (item.landscapeInfo == null) {
                    item.landscapeInfo = landscapeInfo
                }
                updateMenuFlags()
                landscapeItem.value = item
            }
        }
        p("LandscapeOrganizer::LandscapeCardViewModel", "onManifestLoaded: ok=${task.isSuccess()} for ${item.landscapeId}")
        // The listener gets the success flag in either case. The task is cleared last, which lets
        // a new load start afterwards.
        onManifestLoaded?.invoke(task.isSuccess())
        manifestLoadTask = null
    }

    private fun cancelManifestLoad() {
        val task = manifestLoadTask ?: return
        // The finish signal is disposed before cancel. The field is cleared here too, so a later
        // loadLandscapeInfo can start again.
        task.onFinishSignal.dispose()
        task.cancel()
        manifestLoadTask = null
    }

    private fun onRecentSaveResult(success: Boolean) {
        onSaveFinished(success)
    }

    private fun onAuthorSaveResult(success: Boolean) {
        onSaveFinished(success)
    }

    private fun sendDone(code: Int, extras: Bundle? = null, uri: String? = null) {
        p("LandscapeOrganizer::LandscapeCardViewModel", "done: code=$code, uri=$uri")
        val result = Bundle()
        // Order: the original arguments, then the extras, then the current geo selection when it
        // is non-null. So a result carries the selected binding, not the one passed in.
        result.putAll(arguments)
        extras?.let { result.putAll(it) }
        if (isGeoBinding()) {
            geoBindingViewModel.selectedId.value?.let {
                result.putString("geoLandscapeBinding", it)
            }
        }
        onFinish(DoneResult(code, result, uri ))
    }

    private fun onSaveFinished(success: Boolean) {
        onProgressViewVisibilityChanged(false)
        if (success) {
            val landscapeItem = landscapeItem.value ?: return
            // LandscapeSaver.save runs only when the local save flag is off. Success finishes with
            // code 12. Failure shows an error toast and keeps the card open.
            if (!FeatureFlags.isLocalSaveEnabled) {
                LandscapeSaver.save(landscapeItem)
            }
            sendDone(12)
            return
        }
        onShowToast(ToastMessage(localize("Error"), false))
    }

    private fun updateButtons() {
        val licenseManager = YoModel.licenseManager
        val landscapeItem = landscapeItem.value ?: return
        // Locked means a free license with a premium item. Open gets !isLocked and Unlock gets
        // isLocked.
        val isLocked = licenseManager.isFree && landscapeItem.isPremium
        var buttonState = ProgressState(!isLocked, localize("Open"))
        onOpenButtonUpdated(buttonState)
        buttonState = ProgressState(isLocked, localize("Unlock landscape"))
        onUnlockButtonUpdated(buttonState)
        // enable video section if landscape is not available for free
        val landscapeLocked = licenseManager.isFree && landscapeItem.isPremium
        // Example: free license, premium item, isAvailable true. Open gets false, Unlock gets
        // true, and the video section is hidden. The same item with isAvailable false shows the
        // section.
        val show = if (landscapeLocked && landscapeItem.isAvailable) {
            false
        } else {
            landscapeLocked
        }
        onVideoSectionUpdated(show)
    }

    private fun updateMenuFlags() {
        val landscapeItem = landscapeItem.value ?: return
        val authorLandscape = landscapeItem.category == "author"
        val recentLandscape = landscapeItem.category == "recent"

        // Starts from ActionModeState(true), then sets or clears individual bits.
        val menuFlags = ActionModeState(true)
        val resolvedLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        // Flag 2 is set only when this item is the landscape resolved for locationId and its
        // manifest has a non-empty surpriseMenuUi.
        if (resolvedLandscapeId == landscapeItem.landscapeId) {
            val info = LandscapeInfoCollection.getOrNull(resolvedLandscapeId)
            val landscapeManifest = if (info != null && info.hasManifest) info.manifest else null
            val surpriseMenuUi = landscapeManifest?.surpriseMenuUi
            if (surpriseMenuUi != null && surpriseMenuUi.children.isNotEmpty()) {
                menuFlags.setFlag(2, true)
            }
        }

        if (CoreModel.isFullscreenAdAllowed()) {
            menuFlags.setFlag(16, !authorLandscape)
        }
        if (recentLandscape || authorLandscape) {
            if (FeatureFlags.isDeleteEnabled) {
                menuFlags.setFlag(4096, true)
            }
        }
        // For author items whose id fails isYlaUrl, flag 268435456 is set and flags 65536 and 1
        // are cleared. 1048576 is cleared only when the default view wants sky.
        if (authorLandscape && !LandscapeInfo.isYlaUrl(landscapeItem.landscapeId)) {
            val landscapeInfo = landscapeItem.landscapeInfo
            if (landscapeInfo != null && landscapeInfo.hasManifest
                            && landscapeInfo.defaultView.manifest.wantSky) {
                menuFlags.clear(1048576)
            }
            menuFlags.setFlag(268435456, true)
            menuFlags.clear(65536)
            menuFlags.clear(1)
        }
        openState.value = menuFlags
    }

    /**
     * Order of choice: no info gives null; debugUi with a manifest lacking propertiesUi gives the
     * debug UI; a picture manifest gives water/ice; otherwise the manifest's propertiesUi; no
     * manifest gives null.
     */
    private fun buildPropertiesUi(): LandscapePropertiesUi? {
        val landscapeInfo = checkNotNull(landscapeItem.value).landscapeInfo
                ?: return null
        if (debugUi && landscapeInfo.hasManifest) {
            if (landscapeInfo.manifest.propertiesUi == null) {
                return buildDebugUi()
            }
        }
        if (landscapeInfo.hasManifest) {
            if (landscapeInfo.manifest.type == "picture") {
                // A picture manifest must have no propertiesUi of its own, or check throws.
                check(landscapeInfo.manifest.propertiesUi == null)
                    return buildWaterIceUi(landscapeInfo)
            }
            return landscapeInfo.manifest.propertiesUi
        }
        return null
    }

    private fun buildWaterIceUi(info: LandscapeInfo): LandscapePropertiesUi? {
        // The first view with water yields two checkboxes, water at index 0 and ice at index 1.
        // With no such view the result is null.
        for (view1 in info.manifest.views) {
            val view = view1
            if (view.water != null) {
                val ui = LandscapePropertiesUi()
                var control = LandscapeCheckBox()
                control.id = "water"
                control.label = localize("Water")
                control.repo = WaterRepo()
                ui.children.add(control)

                control = LandscapeCheckBox()
                control.id = "ice"
                control.label = localize("Ice")
                control.repo = IceRepo()
                ui.children.add(control)
                return ui
            }
        }
        return null
    }

    private fun buildDebugUi(): LandscapePropertiesUi {
        val ui = LandscapePropertiesUi()
        // Six placeholder controls, id_0 to id_5, none of which has a repo.
        for (i in 0..5) {
            val control = LandscapeCheckBox()
            control.id = "id_$i"
            control.label = "name $i"
            control.default = false
            ui.children.add(control)
        }
        return ui
    }

    private fun requireLandscapeInfo(): LandscapeInfo {
        return landscapeItem.value?.landscapeInfo
                ?: throw IllegalStateException("Required value was null.")
    }

    private fun landscapeCheckBox(control: LandscapeCheckBox): PropertyItem {
        val i = PropertyItem()
        // Reads the current value through the repo. The caller sets index afterwards.
        i.isChecked = checkNotNull(control.repo).b
        i.title = localize(control.label)
        return i
    }

    private fun askDeleteLandscape() {
        val landscapeItem = landscapeItem.value ?: return
        val state = ButtonState(true).apply {
            title = localizeFormatted("Delete landscape \"{0}\"?", landscapeItem.title)
        }
        deleteConfirmation.value = state
    }

    private val locationId: String
        get() = checkNotNull(arguments.getString("locationId"))

    private val geoLandscapeBinding: String?
        get() = arguments.getString("geoLandscapeBinding")


    /**
     * Holds no state: reads and writes go straight to AppOptions, so the value is global rather
     * than per landscape.
     */
    class WaterRepo : BooleanRepo {
        override var b: Boolean
            get() = AppOptions.isWaterEnabled()
            set(value) {
                AppOptions.setWaterEnabled(value)
            }
    }

    class IceRepo : BooleanRepo {
        override var b: Boolean
            get() = AppOptions.isIceEnabled
            set(value) {
                AppOptions.isIceEnabled = value
            }
    }

}
