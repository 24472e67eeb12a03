/*
 * A view model for the landscape organizer screen. It loads landscape categories through the
 * ViewItemRepository held in `logger`, tracks which landscape is selected and which one the
 * current landscape section shows, and turns clicks and activity results into view callbacks and a
 * final LandscapeOrganizerResult. Three helpers, LandscapeActions, ShowcaseActions and
 * ImportLandscapeController, are wired in the init block, and their events are forwarded to the
 * lateinit callbacks after their request codes are remapped. The view must call onViewCreated,
 * which sets the lateinit params, before categories load, because loading reads those params.
 * onHideFragment starts a ten-minute dispose timer and showFragment or onDisposeFragment cancels
 * it. windowOpened, restoring, scrollOnLoad and selectedLandscapeStore are state that several of
 * the flows below share.
 */
package app.settings

import analytics.Analytics
import report.ErrorReporter
import app.catalog.CategoryBundleFactory
import app.category.NativeLandscapeRepository
import app.category.ViewItemRepository
import app.init.AppInitializer
import app.data.Bundle2 as Bundle
import app.eraser.LandscapeResult
import app.file.FileTypes
import i18n.Localizer
import app.landscape.CommentItem
import app.landscape.LocationSettings
import app.landscape.control.ImportLandscapeController
import app.landscape.control.LandscapeActions
import app.landscape.control.LandscapeBundleFactory
import app.landscape.control.ShowcaseActions
import app.location.LocationManager
import app.menu2.TaskMode
import app.mode.AppMode
import config.FeatureFlags
import yo.lib.mp.model.storage.YoStorage
import app.permission2.PermissionManager as PermissionChecker
import app.permission2.PermissionType
import app.permission2.ResultHandler
import app.permission2.GrantCheck as ScreenInfo
import app.source.FileLandscapeRepository
import app.store.CoreModel
import app.time.Timer
import ui.ActivityResult
import ui.ButtonState
import state.CommenterLoadState
import app.ui.LandscapeItem
import app.state.LoadingState
import app.map.MapRequest
import app.ui.event.PermissionRequest
import uimodel.ProgressState
import app.model.ToastMessage
import app.util.BuildFlags
import app.util.Clock
import rs.core.MpLogger
import rs.core.d
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.core.event.ValueProperty
import rs.core.event.createListener
import rs.core.p
import rs.core.severe
import rs.core.task.TaskEvent
import rs.lib.mp.ui.Actor
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerViewModel : Actor() {
    companion object {
        /**
         * Delay for the dispose timer that onHideFragment starts. The init block sets it to 1000 *
         * 60 * 10 = 600,000 ms, which is ten minutes.
         */
        private val disposeDelayMS: Long

        init {
            MpLogger.rd
            disposeDelayMS = 1000L * 60 * 10
        }

        /**
         * Builds LocationSettings from the launch bundle. openEnabled and openCameraEnabled
         * default to true when their keys are absent, and the other boolean keys default to false.
         * The geo fields are computed from the live location manager and from the last city stored
         * in UiOptions, not from the bundle.
         */
        fun createParams(args: Bundle): LocationSettings {
            val result = LocationSettings()
            result.scrollToLandscapeId = args.getString("extra_scroll_to_landscape")
            result.scrollToMiddle =
                args.getBoolean("extra_scroll_to_middle", false)
            result.locationId = args.getString("locationId")
            result.resolvedLocationId = args.getString("resolvedLocationId")
            result.selectedLandscapeId = args.getString("selectedLandscapeId")
            result.openEnabled = args.getBoolean("openEnabled", true)
            result.openCameraEnabled =
                args.getBoolean("extra_open_camera_enabled", true)
            result.galleryAndCameraButtonsDiscovery =
                args.getBoolean("extra_gallery_and_camera_buttons_discovery", false)
            val locationManager = YoModel.locationManager
            result.landscapeSelectionMode =
                args.getBoolean("extra_landscape_selection_mode", false)
            // isGeoLocation is assigned only outside selection mode. In selection mode it keeps
            // the value that LocationSettings starts with, and the geo block below depends on it.
            if (!result.landscapeSelectionMode) {
                result.isGeoLocation =
                    locationManager.selectedId == "#home" && locationManager.isGeoOn()
            }
            if (result.isGeoLocation) {
                val geoLocationId = locationManager.gpsLocator.locationId
                // The city id stays null when the GPS locator has no location id, and it is not
                // passed to resolveCityId in that case.
                val geoLocationCityId = if (geoLocationId != null) locationManager.resolveCityId(geoLocationId) else null
                val lastCityId = UiOptions.Hud.landscapeOrganizer.lastGeoLocationCityId
                // Examples: a stored city "a" with a current city "b" gives true. A stored "a"
                // with no current city also gives true. A stored "a" with a current "a" gives
                // false. No stored city always gives false, even if a current city exists.
                // setResult writes the stored city, so the comparison is against the city seen
                // when the organizer last closed.
                val isNewGeoLocation = lastCityId != null && lastCityId != geoLocationCityId
                result.isNewGeoLocation = isNewGeoLocation

                p(
                    "LandscapeOrganizerParams.init(), lastCityId=$lastCityId, geoLocationId=$geoLocationId, myIsNewGeoLocation=$isNewGeoLocation"
                )
            }
            // The reply-to-comment parameters travel as a JSON string. When the key is absent,
            // replyToCommentParams keeps its default. When it is present, onViewCreated or
            // onReplyParamsChanged opens the comment reply card.
            val commentItemBundle = args.getString("reply_to_comment_params")
            if (commentItemBundle != null) result.replyToCommentParams = CommentItem.fromJsonString(
                commentItemBundle
            )
            return result
        }
    }

    /**
     * Carries the landscape that the organizer finishes with. finishWithResult,
     * selectLandscapeIfPresent and setResult read its flags: isCreated and isUnlocked go into the
     * result, and isEdited is cleared by selectLandscapeIfPresent after the item has been
     * redispatched.
     */
    private class LandscapeSelection(
        private var myLandscapeId: String,
        private var myCategory: String,
        val name: String?
    ) {
        var isCreated: Boolean = false
        var isUnlocked: Boolean = false
        var isEdited: Boolean = false

        /**
         * The underlying category id
         */
        fun getCategory(): String {
            return myCategory
        }

        /**
         * Underlying landscape id
         */
        fun getLandscapeId(): String {
            return myLandscapeId
        }

        override fun toString(): String {
            return "$myLandscapeId/$myCategory/$name"
        }

        /**
         * Copies the id, category, title and isEdited flag from a view item. isCreated and
         * isUnlocked start false, and callers such as onLandscapeUnlocked set them afterwards.
         */
        companion object factory {
            fun fromViewItem(viewItem: LandscapeViewItem): LandscapeSelection {
                val result = LandscapeSelection(viewItem.landscapeId, viewItem.category, viewItem.title)
                result.isEdited = viewItem.isEdited
                return result
            }
        }
    }

    /**
     * Timer time tick is received
     */
    private inner class DisposeTimerListener : EventListener<Timer> {
        /**
         * Each tick of the timer built in startDisposeTimer goes to onDisposeTimerExpired, which
         * only invokes the optional onDisposeTimeout callback.
         */
        override fun onEvent(value: Timer) {
            onDisposeTimerExpired()
        }
    }

    /**
     * The view must assign these lateinit callbacks before any event reaches them. Kotlin throws
     * UninitializedPropertyAccessException when one is read unassigned. The nullable callbacks
     * below are invoked with ?. and may stay unset.
     */
    lateinit var onCategoriesLoaded: () -> Unit
    lateinit var onCategoryStateChanged: (LandscapeCategoryState) -> Unit
    lateinit var onResult: (LandscapeOrganizerResult) -> Unit
    lateinit var onShowPermissionDialog: (PermissionRequest) -> Unit
    lateinit var onOpenActivity: (MapRequest) -> Unit
    lateinit var onShowToast: (ToastMessage) -> Unit
    lateinit var onScrollToItem: (CategoryPosition) -> Unit
    lateinit var onScrollToCategory: (Int) -> Unit
    lateinit var onShowUnlockDialog: (LandscapeDialogState) -> Unit
    lateinit var onShowDeleteLandscapesDialog: (ButtonState) -> Unit
    lateinit var onProgressStateChanged: (ProgressState) -> Unit
    var onDisposeTimeout: (() -> Unit)? = null
    var onShowcaseStateChanged: ((LoadingState) -> Unit)? = null

    /**
     * Invoked with TaskMode.SAVE_LANDSCAPE when the importer asks for the storage permission
     * wizard, and with TaskMode.RESTORATION from onRestoreUserItemsClick.
     */
    @JvmField
    var onStorageAction: ((TaskMode) -> Unit)? = null

    /**
     * When true, showAddMenu adds a third "Browse" entry with id 2, which leads to onBrowseClick.
     */
    @JvmField
    var browseEnabled = false

    /**
     * Set to true by onViewCreated and showFragment, and set to false by finishWithResult,
     * finishWithCode and the surprise branch of onLandscapeCardResult. A call that finds it in the
     * wrong state is reported to ErrorReporter and the flow still continues.
     */
    private var windowOpened = false
    /**
     * Incremented in onViewCreated and decremented in onViewDestroyed. A count above one is
     * reported, and in strict builds the check in onViewCreated throws.
     */
    private var viewCounter = 0
    /**
     * Once set to true it stays true for the model's lifetime, and setResult copies it into every
     * result as isLandscapeModified.
     */
    private var landscapeModified = false

    /**
     * Set this field to update landscapes only once when thumbnail is loading finished
     */
    private var thumbnailsLoaded = false
    /**
     * Set by restoreUserLandscapes and cleared by onRestoringFinished, which leaves it set when
     * the author category failed to load. While it is set, every category change calls
     * onRestoringFinished and onLoadingFinished skips its initial scroll.
     */
    private var restoring = false
    /**
     * Non-null only between startDisposeTimer and disposeTimerCancel.
     */
    private var disposeTimer: Timer? = null
    private var shouldRefresh = false
    /**
     * Read from GeoLandscapeBinding by updateGeoBinding for geo locations, and overwritten from
     * the landscape card's result extras. createEditorBundle passes it along, and setResult
     * reports it only for geo locations outside selection mode.
     */
    private var geoLandscapeBinding: String? = null
    /**
     * Keeps the reply-to-comment card from opening again on each onViewCreated. saveState and
     * onViewCreated save and restore it under "comment_opened", and onReplyParamsChanged clears it
     * before opening a new reply.
     */
    private var commentOpened = false
    /**
     * Guards the dialog, progress and item-state listeners so that they are registered once,
     * however many times the view is recreated.
     */
    private var viewListenersAdded = false
    private lateinit var _landscapeOrganizerParams: LocationSettings

    /**
     * Discovery overlay state: null when no discovery applies, otherwise a DiscoveryState whose
     * isVisible flag back presses and view destruction clear. The code assigns a fresh
     * DiscoveryState, or reassigns the same object, to push changes to observers.
     */
    val busyState = ValueProperty<DiscoveryState?>(null)

    @JvmField
    val landscapeChanged = EventDispatcher<Any>()
    /**
     * Carries the category bundle built by onMoreClick to whoever opens the category dialog.
     */
    var dialogRequest = EventDispatcher<Bundle>()
        private set

    @JvmField
    var itemChangedEvent = EventDispatcher<LandscapeItemAction>()

    @JvmField
    val currentLandscapeSection = ValueProperty(CurrentLandscapeSectionState())

    @JvmField
    val navigationEnabled = ValueProperty(false)

    @JvmField
    val title = ValueProperty("")

    @JvmField
    var landscapeCreateState = ValueProperty(ButtonState(false))

    /**
     * showAddMenu replaces this with a FlagBox wrapping a freshly built ButtonState on each add
     * click.
     */
    @JvmField
    var addMenuState = ValueProperty(FlagBox(ButtonState(false)))

    /**
     * Allows a single automatic scroll after loading. Whichever of subscribeToEvents or
     * performScrollAfterItemLoad issues a scroll first clears it, and later loads do not scroll
     * again.
     */
    private var scrollOnLoad = true
    /**
     * Holds the selected landscape id as text. updateOrganizerParams seeds it from the params, and
     * onLandscapeVisibilityChanged sets it to the selected id or to null. onLoadingFinished and
     * isAuthorCategoryChanged read it.
     */
    private val selectedLandscapeStore = TextHolder()
    private val logger = ViewItemRepository("LandscapeOrganizer")
    private val mediaActions = ImportLandscapeController()
    /**
     * Captured once at construction, so that isReloadRequired can tell whether the license changed
     * since the model was built.
     */
    private val unlimitedLicense = YoModel.licenseManager.isUnlimited
    /**
     * Kept in a field so that onDispose can remove exactly the listener that was added.
     * locationListener below is kept for the same reason in onViewDestroyed and onDispose.
     */
    private val showcaseListener: (CommenterLoadState<*>?) -> Unit = { state -> onShowcaseResourceUpdated(state) }
    private val locationListener: (Event) -> Unit = { event -> onLocationManagerChange(event) }

    private val landscapeActions: LandscapeActions
    private val showcaseActions: ShowcaseActions

    /**
     * checkNotNull throws IllegalStateException when the platform environment has no orientation
     * check set.
     */
    private val screenInfo: ScreenInfo
        get() = checkNotNull(env.PlatformEnv.orientationCheck)

    private val permissionChecker: PermissionChecker
        get() = checkNotNull(env.PlatformEnv.permissionChecker)

    /**
     * Portrait is taken as the isGranted answer of the platform orientation check.
     * onLoadingFinished and onConfigurationChanged use its negation to set the native category's
     * horizontal layout.
     */
    private val isPortrait: Boolean
        get() = screenInfo.isGranted()

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    val selectionModeState: ValueProperty<ActionModeState>
        get() = showcaseActions.selectionModeState

    val categories: ValueProperty<MutableList<CategoryViewItem>?>
        get() = logger.getItems()

    val landscapeOrganizerParams: LocationSettings
        get() = _landscapeOrganizerParams

    /**
     * Wires the collaborators once, in order: the repository's list and showcase listeners, then
     * landscapeActions, mediaActions and showcaseActions, then this model's own item listener, and
     * last subscribeToEvents. Each forwarded request code is remapped on the object returned by
     * copy() before it reaches a view callback.
     */
    init {
        // Every emission of the category list runs onLoadingFinished. checkNotNull throws if the
        // property ever emits null.
        logger.getItems().add { categories -> onLoadingFinished(checkNotNull(categories)) }
        logger.getShowcaseRepo().onItemsChanged.add(showcaseListener)
        landscapeActions = LandscapeActions()
        landscapeActions.onEditResult.addListener(createListener<LandscapeEditorResult> { handleEditLandscapeResult(it) })
        landscapeActions.onOpenActivity.add { request ->
            val requestCopy = request.copy()
            // Helper codes 1 to 4 become organizer codes 2, 3, 9 and 7 through mapActivityCode,
            // and any other code throws Error.
            requestCopy.code = mapActivityCode(requestCopy.code)
            onOpenActivity(requestCopy)
        }
        landscapeActions.permissionRequest.add { request ->
            val requestCopy = request.copy()
            // Only helper permission code 1 is expected, and it maps to 124. Any other code throws
            // in mapPermissionRequestCode.
            requestCopy.requestCode = mapPermissionRequestCode(requestCopy.requestCode)
            onShowPermissionDialog(requestCopy)
        }
        landscapeActions.toast.add { toast -> onShowToast(toast) }
        landscapeActions.onCreateResult.add(this::handleCreateLandscapeResult)
        // A reload request from landscapeActions goes through restoreUserLandscapes, so the
        // restoring flag is set and a restore toast follows once the category changes arrive.
        landscapeActions.onReloadUserLandscapes.add { restoreUserLandscapes() }
        mediaActions.onProgressViewStateChanged = {
            onProgressStateChanged(it)
        }
        mediaActions.onShowToast = { toast ->
            onShowToast(toast)
        }
        mediaActions.onShowStoragePermissionWizard = { onStorageAction?.invoke(TaskMode.SAVE_LANDSCAPE) }
        mediaActions.onLandscapeCategoryUpdated = { categoryId ->
            logger.reloadCategoryItems(categoryId)
        }
        // After an import, the target category is reloaded. Only when that reload task finishes
        // successfully does the organizer close with the imported landscape and result code 10. A
        // null task means nothing closes. addOnce drops the listener after its first signal.
        mediaActions.onLandscapeImported = { categoryId, landscapeId ->
            val categoryLoadTask = logger.reloadCategoryItems(categoryId)
            if (categoryLoadTask != null) {
                categoryLoadTask.onFinishSignal.addOnce(createListener<TaskEvent> {
                    if (categoryLoadTask.isSuccess()) {
                        finishWithResult(LandscapeSelection(landscapeId, categoryId, null), 10)
                    }
                })
            }
        }
        showcaseActions = ShowcaseActions()
        showcaseActions.onOpenActivity.add { request ->
            val requestCopy = request.copy()
            requestCopy.code = mapShowcaseActivityCode(requestCopy.code)
            onOpenActivity(requestCopy)
        }
        // A showcase click is routed to the repository's item click handling instead of
        // onItemClick.
        showcaseActions.itemClickHandler = { viewItem -> logger.handleItemClick(viewItem) }
        // Keeps the title in step with the selected item. The cast throws ClassCastException if an
        // action carries an item that is not a LandscapeViewItem.
        itemChangedEvent.add { action: LandscapeItemAction? ->
            if (action != null) {
                val viewItem = action.item as LandscapeViewItem
                if (viewItem.isSelected) {
                    updateTitle(viewItem)
                }
            }
        }
        subscribeToEvents()
    }

    /**
     * Hooks the category-state flow. Each repository category change first updates restore and
     * section state, then reaches the view, and then may trigger the one-time horizontal scroll to
     * that category's selected item.
     */
    private fun subscribeToEvents() {
        showcaseActions.onCategoryStateChange = {
            onCategoryStateChanged(it)
        }

        // Runs onCategoryChange before the view callback, so the view already sees any section
        // change made for the selected landscape.
        logger.onCategoryStateChanged = { state ->
            onCategoryChange(state)
            onCategoryStateChanged(state)
            if (scrollOnLoad) {
                val category = logger.getCategory(state.categoryId)
                if (category != null) {
                    val itemIndex = category.items.indexOfFirst { it.isSelected }
                    var categoryIndex = -1
                    val categories = logger.getItems().value
                    if (categories != null) {
                        categoryIndex = categories.indexOfFirst { it.id == state.categoryId }
                    }
                    // Scrolls only when both indexes exist. Example: the "author" category is the
                    // third in the list and its selected item sits at index 3, so the scroll goes
                    // to CategoryPosition("author", 3), not vertical. scrollOnLoad then turns
                    // false, so later category updates do not scroll.
                    if (itemIndex >= 0 && categoryIndex >= 0) {
                        scrollOnLoad = false
                        val categoryPosition = CategoryPosition(state.categoryId, itemIndex)
                        categoryPosition.isVertical = false
                        categoryPosition.isMiddle = _landscapeOrganizerParams.scrollToMiddle
                        onScrollToItem(categoryPosition)
                    }
                }
            }
        }
    }

    /**
     * Must run on the main thread, which checkMainThread enforces. Results arrive through the
     * getItems listener registered in init.
     */
    private fun loadCategories() {
        p("LandscapeOrganizerViewModel", "loadCategories")
        AppInitializer.checkMainThread()
        logger.loadItems()
    }

    /**
     * Null states are ignored. A loaded state maps to success, an error state to error, and
     * anything else to loading. onLoadingFinished repeats this mapping for the first emission
     * after a load.
     */
    private fun onShowcaseResourceUpdated(loadState: CommenterLoadState<*>?) {
        if (loadState == null) return

        p("LandscapeOrganizerViewModel", "onShowcaseResourceUpdated: state=${loadState.status}")
        val loadingState =
            when {
                loadState.isLoaded -> LoadingState.success()
                loadState.isError -> LoadingState.error()
                else -> LoadingState.loading()
            }
        onShowcaseStateChanged?.invoke(loadingState)
    }

    // Request codes from the showcase are translated into the activity codes of the organizer
    private fun mapShowcaseActivityCode(code: Int): Int {
        // Only showcase code 1 is expected, and it becomes 6, the code that onActivityOpened and
        // onActivityResult match. Error is thrown rather than an Exception, so a catch of
        // Exception does not intercept it.
        if (code != 1) {
            throw Error("Unexpected code $code")
        }
        return 6
    }

    private fun mapPermissionRequestCode(code: Int): Int {
        // Permission code 1 becomes 124. Both the forwarded helper requests and
        // createLandscapePermissionRequest go through this method.
        if (code != 1) {
            throw Error("Unexpected code $code")
        }
        return 124
    }

    private fun mapActivityCode(code: Int): Int {
        // Example: helper code 3 becomes 9, which handleEraserResult routes to onMaskEraserResult,
        // and helper code 4 becomes 7, routed to onEraserResult. Code 2 becomes 3, the photo
        // branch of onActivityResult.
        return when (code) {
            1 -> 2
            2 -> 3
            3 -> 9
            4 -> 7
            else -> throw Error("Unexpected code $code")
        }
    }

    private fun onStorageFolderSelected(resultCode: Int, uri: String?) {
        // Only result code 10 together with a non-null uri initializes landscape storage and
        // triggers a reload. Any other result is ignored.
        if (resultCode != 10 || uri == null) {
            return
        }
        YoStorage.getLandscapeStorageAccess().initializeWithUri(uri)
        restoreUserLandscapes()
    }

    private fun restoreUserLandscapes() {
        // The flag must be set before the reloads, so that the category changes they cause make
        // onCategoryChange call onRestoringFinished.
        restoring = true
        logger.reloadCategoryItems("author")
        logger.reloadCategoryItems("recent")
    }

    private fun onBrowseClick() {
        p("LandscapeOrganizerViewModel", "onBrowseClick")
        val mapRequest = MapRequest()
        // Request code 4 returns through the matching branch of onActivityResult, which passes the
        // picked path to openLandscapeFile.
        mapRequest.code = 4
        onOpenActivity(mapRequest)
    }

    /**
     * Pushes the new params to the repository and to landscapeActions, then marks the params'
     * selected landscape in the showcase.
     */
    private fun onLandscapeOrganizerOpenOk(organizerParams: LocationSettings) {
        logger.setOrganizerParams(organizerParams)
        landscapeActions.updateParams(organizerParams)
        showcaseActions.selectLandscape(organizerParams.selectedLandscapeId)
    }

    /**
     * Opens a landscape archive or an image file picked by the user
     */
    private fun openLandscapeFile(path: String) {
        // A path whose type FileTypes cannot detect only shows a toast. A landscape archive goes
        // to the importer, and any other detected type is handed to landscapeActions as an image.
        val info = FileTypes.detect(path)
        if (info == null) {
            val toast = ToastMessage(Localizer.translate("Landscape file must have an .yla or image extension?"), false)
            onShowToast(toast)
            return
        }
        if (info.isLandscapeArchive()) {
            mediaActions.importLandscape(path)
            return
        }
        landscapeActions.createFromImage(path, false, false)
    }

    /**
     * During a restore, every category change calls onRestoringFinished with the full category
     * list. While the section still has no item, the changed category is searched for the params'
     * selected landscape, so the section fills in as soon as its category arrives.
     */
    private fun onCategoryChange(state: LandscapeCategoryState) {
        d("LandscapeOrganizerViewModel", "onCategoryUpdated: $state")
        if (restoring) {
            val categories = checkNotNull(logger.getItems().value)
            onRestoringFinished(categories)
        }
        if (currentLandscapeSection.value.currentItem == null) {
            val selectedLandscapeId = landscapeOrganizerParams.selectedLandscapeId
            if (selectedLandscapeId != null) {
                val category = logger.getCategory(state.categoryId)
                val items = category?.items
                if (items != null) {
                    val selectedLandscape = items.firstOrNull { it.landscapeId == selectedLandscapeId }
                    if (selectedLandscape != null) {
                        updateCurrentLandscapeSection(selectedLandscape)
                    }
                }
            }
        }
    }

    private fun disposeTimerCancel() {
        // Returns at once when no timer is pending, so repeated calls do nothing. Otherwise it
        // stops the timer, drops its listeners and clears the field.
        val timer = disposeTimer ?: return
        p("LandscapeOrganizerViewModel", "cancelDisposeTimer")
        timer.stop()
        timer.onTick.removeAll()
        disposeTimer = null
    }

    private fun updateDiscovery() {
        // Shows discovery only when landscapeActions reports the gallery-and-camera discovery
        // mode. A state that is already visible is left as is.
        if (landscapeActions.isGalleryAndCameraButtonsDiscovery()) {
            val state = busyState.value
            if (state == null || !state.isVisible) {
                busyState.value = DiscoveryState(true)
            }
        }
    }

    /**
     * Reports whether the "author" membership differs between the new selection and the id held in
     * selectedLandscapeStore. Examples: the new id is in author and nothing is stored gives true.
     * The stored id is in author and the new one is not gives true. Both in author, or neither,
     * gives false. Nothing stored and the new id outside author gives false.
     */
    private fun isAuthorCategoryChanged(selectedLandscapeId: String): Boolean {
        val potentialCategoryCwlectionsViewItem = logger.getItem("author", selectedLandscapeId)
        if (potentialCategoryCwlectionsViewItem != null && selectedLandscapeStore.text == null) {
            return true
        }
        val potentialCatagoryViewItemId: String? = selectedLandscapeStore.text
        if (potentialCatagoryViewItemId != null) {
            val catagoryViewItem = logger.getItem("author", potentialCatagoryViewItemId)
            if (catagoryViewItem != null && potentialCategoryCwlectionsViewItem == null) {
                return true
            }
            if (catagoryViewItem == null && potentialCategoryCwlectionsViewItem != null) {
                return true
            }
        }
        return false
    }

    private fun openLandscapeCard(args: Bundle) {
        val mapRequest = MapRequest()
        // Request code 16 opens the landscape card, and the bundle from createEditorBundle travels
        // as its data.
        mapRequest.code = 16
        mapRequest.data = args
        onOpenActivity(mapRequest)
    }

    private fun openCommentReply(commentItem: CommentItem) {
        openLandscapeCard(createEditorBundle(commentItem.landscapeViewItem, commentItem.commentHex))
        // Set after opening, so that a later onViewCreated with the same params does not open the
        // reply again.
        commentOpened = true
    }

    /**
     * Scrolls once to the position found by onLoadingFinished, where -1 means no target. The
     * scroll is vertical only when the params name a scrollToLandscapeId. Example: indexes (2, 5)
     * with a target id give CategoryPosition(id of the third category, 5) with isVertical true.
     */
    private fun performScrollAfterItemLoad(categoryIndex: Int, itemIndex: Int) {
        val verticalScroll = _landscapeOrganizerParams.scrollToLandscapeId != null
        p("LandscapeOrganizerViewModel", "performScrollAfterItemLoad: scroll to cat=$categoryIndex, pos=$itemIndex, verticalScroll=$verticalScroll")
        if (categoryIndex > -1 && itemIndex > -1) {
            scrollOnLoad = false
            val cats = categories.value
            if (cats != null) {
                val scrollCategory = cats[categoryIndex]?.id
                if (scrollCategory != null) {
                    val categoryPosition = CategoryPosition(scrollCategory, itemIndex)
                    categoryPosition.isVertical = verticalScroll
                    categoryPosition.isMiddle = _landscapeOrganizerParams.scrollToMiddle
                    onScrollToItem(categoryPosition)
                }
            }
        }
    }

    /**
     * Null means no discovery state, unlike DiscoveryState(false), which onDiscoveryDismissed and
     * onViewDestroyed use.
     */
    private fun hideDiscovery() {
        busyState.value = null
    }

    /**
     * Builds the action buttons for the current landscape section. Code 2 is added only when this
     * item is the landscape resolved for the organizer's location and its manifest has a non-empty
     * surprise menu. Code 1 is always added, code 256 for native or remote ids, and code 16 when
     * sharing is supported, passing true only for items outside "author". onCurrentLandscapeAction
     * handles the codes that come back.
     */
    private fun buildActionModeState(viewItem: LandscapeViewItem): ActionModeState {
        val state = ActionModeState(true)
        val locationId = _landscapeOrganizerParams.locationInfo.id
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (landscapeId == viewItem.landscapeId) {
            val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
            if (landscapeInfo != null) {
                val manifest = if (landscapeInfo.hasManifest) landscapeInfo.manifest else null
                if (manifest != null) {
                    val surpriseMenuUi = manifest.surpriseMenuUi
                    if (surpriseMenuUi != null && surpriseMenuUi.children.isNotEmpty()) {
                        state.addAction(2, true)
                    }
                }
            }
        }
        state.addAction(1, true)
        if (LandscapeInfo.isNative(viewItem.landscapeId) || LandscapeInfo.isRemote(viewItem.landscapeId)) {
            state.addAction(256, true)
        }
        val isAuthor = viewItem.category == "author"
        if (FeatureFlags.isShareSupported()) {
            state.addAction(16, !isAuthor)
        }
        // Author landscapes that are not a YLA url get code 65536 and, when the default view's
        // manifest wants sky, code 1048576, both passed false. They also get a menu entry with
        // code 268435456, which onCurrentLandscapeAction and onCurrentLandscapeMenuItemClick
        // handle.
        if (isAuthor && !LandscapeInfo.isYlaUrl(viewItem.landscapeId)) {
            state.addAction(65536, false)
            val info = viewItem.landscapeInfo
            if (info != null && info.defaultView.manifest.wantSky) {
                state.addAction(1048576, false)
            }
            state.menu.add(MenuAction(268435456, Localizer.translate("Edit Landscape"), false))
        }
        return state
    }

    /**
     * Scroll to the desired item
     */
    private fun scrollToLandscapeItem(viewItem: LandscapeViewItem) {
        // Finds the item's category index and its position in that category, then asks the view
        // for an animated horizontal scroll. A missing category only writes a line and returns. A
        // missing item leaves landscapeIndex at -1, and that value is sent.
        val categories = checkNotNull(logger.getItems().value)
        val index = categories.indexOfFirst { it.id == viewItem.category }

        if (index == -1) {
            p("LandscapeOrganizerViewModel", "scrollToLandscapeItem: missing category ${viewItem.category}")
            return
        }
        var landscapeIndex = -1
        var callableIndex = 0
        for (callableItem in categories[index].items) {
            if (callableItem.landscapeId == viewItem.landscapeId) {
                landscapeIndex = callableIndex
                break
            }
            callableIndex++
        }

        val scrollCategory = CategoryPosition(viewItem.category, landscapeIndex)
        scrollCategory.isVertical = false
        scrollCategory.isAnimated = true
        onScrollToItem(scrollCategory)
    }

    /**
     * Applies the selection to the model and reports the result. Called when the organizer is done.
     */
    private fun finishWithResult(result: LandscapeSelection?, resultCode: Int) {
        // Order matters here. The selection is first applied to the list and the landscape info,
        // then any pending item or category refresh runs, then the section is updated, and only
        // then is the result built and sent to onResult. A null selection skips the first three
        // steps, which is how a back press ends with code 11.
        p("LandscapeOrganizerViewModel.done(), resultCode=$resultCode, selectedItem...\n$result")
        if (!windowOpened) {
            ErrorReporter.report(IllegalStateException("done() called when the window is NOT opened"))
        }
        windowOpened = false
        if (result != null) {
            updateLandscapeInfo(result)
            selectLandscapeIfPresent(result)
            updateCurrentLandscapeSectionFrom(result)
        }
        setResult(result, resultCode)
    }

    /**
     * Runs when the dispose timer fires. onDispose clears onDisposeTimeout, so a tick after
     * disposal reaches nothing.
     */
    private fun onDisposeTimerExpired() {
        p("LandscapeOrganizerViewModel", "onDisposeTimeTick")
        onDisposeTimeout?.invoke()
    }

    /**
     * Acts only for an author landscape with loaded info. When its sky was not auto-masked, the
     * editor opens in place. Otherwise the organizer closes with code 19 instead. Items from other
     * categories are ignored.
     */
    private fun onEditCurrentLandscape() {
        val viewItem = currentLandscapeSection.value.currentItem
        if (viewItem != null && viewItem.category == "author") {
            val info = viewItem.landscapeInfo
            if (info != null) {
                if (!info.defaultView.manifest.wasSkyAutoMasked) {
                    landscapeActions.editLandscape()
                    return
                }
                finishWithCode(19)
            }
        }
    }

    /**
     * The store is updated first, even when the category or item is then not found. When the item
     * exists, its isSelected flag changes and an addition action with its index is dispatched so
     * that the list redraws it.
     */
    private fun onLandscapeVisibilityChanged(categoryId: String, landscapeId: String, selected: Boolean) {
        d("LandscapeOrganizerViewModel", "onItemSelectionChanged: cat=$categoryId, lid=$landscapeId selected $selected")
        selectedLandscapeStore.text = if (selected) landscapeId else null
        val categoryViewItem = logger.getCategory(categoryId) ?: return
        val existingViewItem =
            categoryViewItem.items.firstOrNull { it.landscapeId == landscapeId } ?: return
        existingViewItem.isSelected = selected
        val idx = categoryViewItem.items.indexOf(existingViewItem)

        val action = LandscapeItemAction.createAddition(idx, existingViewItem)
        itemChangedEvent.dispatch(action)
    }

    /**
     * Runs after each full load. It seeds thumbnail flags, marks the selected item and finds the
     * scroll target, publishes the categories to the showcase, sets the native layout and
     * progress, reports the showcase state, may scroll once, and fills the section and the title
     * from the selected item.
     */
    private fun onLoadingFinished(categories: List<CategoryViewItem>) {
        val t = Clock.now()
        p("LandscapeOrganizerViewModel", "onItemsLoaded: categories count ${categories.size}")
        val selectedLandscapeId = selectedLandscapeStore.text
        // Thumbnail flags are copied to non-native categories only when nothing is selected or the
        // selection is a native landscape. The native category keeps its own flag in every case.
        if (selectedLandscapeId == null || NativeLandscapeIds.isNative(selectedLandscapeId)) {
            for (i in categories.indices) {
                val category = categories[i]
                if ("native" != category.id) {
                    category.isThumbnailsLoaded = thumbnailsLoaded
                }
            }
        }
        var primaryLandscapeLocation = -1
        var secondaryLandscapeLocation = -1
        var found = false
        var selectedItem: LandscapeViewItem? = null
        // An item counts as selected when no id is stored and it is the default, or when its id
        // equals the stored id. Without a scroll target the loop stops at the first selected item.
        // With a target it stops at the target, whose category and item indexes become the scroll
        // position. Example: target at category 0, item 4 gives (0, 4). With no target both stay
        // -1, so performScrollAfterItemLoad does nothing.
        loop@ for (i in categories.indices) {
            val category = categories[i]
            for (j in category.items.indices) {
                val item = category.items[j]
                val isSelected = selectedLandscapeId == null && item.isDefault ||
                    selectedLandscapeId != null && selectedLandscapeId == item.landscapeId
                item.isSelected = isSelected
                if (isSelected) {
                    selectedItem = item
                    if (_landscapeOrganizerParams.scrollToLandscapeId == null) {
                        found = true
                    }
                }
                if (_landscapeOrganizerParams.scrollToLandscapeId != null &&
                    _landscapeOrganizerParams.scrollToLandscapeId == item.landscapeId
                ) {
                    primaryLandscapeLocation = i
                    secondaryLandscapeLocation = j
                    found = true
                }
                if (found) {
                    break@loop
                }
            }
        }
        val categoryMap = checkNotNull(logger.getCategories())
        showcaseActions.setCategories(categoryMap)
        val portrait = isPortrait
        // A "native" category must exist in the map, or checkNotNull throws. Its horizontal layout
        // is on in landscape orientation.
        val record = checkNotNull(categoryMap["native"])
        record.isHorizontalLayout = !portrait
        p("LandscapeOrganizerViewModel", "onItemsLoaded: items loading finished in ${Clock.now() - t} ms")
        onCategoriesLoaded()
        // The progress overlay stays up with "Please wait..." while an import is still running
        // when the list reloads, and is hidden otherwise.
        val progressState = if (!mediaActions.isImporting()) ProgressState.HIDDEN else ProgressState(
            true,
            Localizer.translate("Please wait...")
        )
        onProgressStateChanged(progressState)

        // The showcase state must already be non-null here, or !! throws NullPointerException. The
        // callback is posted to the main thread and not called directly.
        val showcaseLoadingState = logger.getShowcaseRepo().onItemsChanged.value!!
        val loadingState2 =
            when {
                showcaseLoadingState.isLoaded -> LoadingState.success()
                showcaseLoadingState.isError -> LoadingState.error()
                else -> LoadingState.loading()
            }
        Clock.mainThread().post { onShowcaseStateChanged?.invoke(loadingState2) }

        // The initial scroll is skipped during a restore, because onRestoringFinished scrolls to
        // the author category instead.
        if (!restoring && scrollOnLoad) {
            performScrollAfterItemLoad(primaryLandscapeLocation, secondaryLandscapeLocation)
        }

        val mySelectedItem = selectedItem
        val currentItem = currentLandscapeSection.value.currentItem
        val noCurrentItem = currentItem == null
        val isEmptyCategory = "" == currentItem?.category
        // The section takes the selected item only when it has no item yet, or its item has an
        // empty category. It also requires that no item in the selected item's category is marked.
        if (mySelectedItem != null && (isEmptyCategory || noCurrentItem)) {
            val matchingCategory = categories.firstOrNull { it.id == mySelectedItem.category }
            val markedItem = matchingCategory?.items?.firstOrNull { it.isMarked }
            if (markedItem == null) {
                updateCurrentLandscapeSection(mySelectedItem)
            }
        }

        if (mySelectedItem != null) {
            updateTitle(mySelectedItem)
        }
        // Debug builds only: two categories with the same idHash fail the check and throw
        // IllegalStateException.
        if (BuildFlags.isDebug) {
            // duplicate id checking
            val idsSet = LinkedHashSet<Long>()
            for (categoryViewItem in categories) {
                val id = categoryViewItem.idHash()
                check(idsSet.add(id)) { "Duplicate id $id" }
            }
        }
        p("LandscapeOrganizerViewModel", "onItemsLoaded: finished in ${Clock.now() - t} ms")
    }

    /**
     * The author category is reloaded on every call, including the null call from
     * onLandscapeCardResult code 13. A non-null result marks the model modified, and only a
     * successful one closes the organizer with the edited landscape, not flagged as created.
     */
    private fun handleEditLandscapeResult(result: LandscapeEditorResult?) {
        logger.reloadCategoryItems("author")
        if (result == null) {
            return
        }
        landscapeModified = true
        if (result.isSuccess) {
            val landscapeId = checkNotNull(result.landscapeId)
            val selection = LandscapeSelection(landscapeId, "author", result.name)
            selection.isCreated = false
            finishWithResult(selection, 10)
        }
    }

    private fun handleCreateLandscapeResult(result: LandscapeEditorResult?) {
        // A create result must carry a landscape id. checkNotNull throws otherwise. The selection
        // is flagged as created and the organizer closes with code 10.
        val editorResult = checkNotNull(result)
        landscapeModified = true
        val landscapeId = checkNotNull(editorResult.landscapeId)
        val selection = LandscapeSelection(landscapeId, "author", editorResult.name)
        selection.isCreated = true
        finishWithResult(selection, 10)
    }

    /**
     * Assembles the LandscapeOrganizerResult that onResult receives. For geo locations it also
     * stores the current city, which createParams compares against next time to decide
     * isNewGeoLocation.
     */
    private fun setResult(result: LandscapeSelection?, resultCode: Int) {
        val menuContextResult = LandscapeOrganizerResult()
        if (_landscapeOrganizerParams.isGeoLocation) {
            val geoLocationId = locationManager.gpsLocator.locationId
            if (geoLocationId != null) {
                val geoLocationCityId = locationManager.resolveCityId(geoLocationId)
                UiOptions.Hud.landscapeOrganizer.lastGeoLocationCityId = geoLocationCityId
            }
        }
        val selectedId = result?.getLandscapeId()
        menuContextResult.selectedLandscapeId = selectedId
        if (_landscapeOrganizerParams.isGeoLocation && !_landscapeOrganizerParams.landscapeSelectionMode) {
            menuContextResult.geoLandscapeBinding = geoLandscapeBinding
        }

        val landscapeName = result?.name
        menuContextResult.isLandscapeCreated = result != null && result.isCreated
        menuContextResult.landscapeName = landscapeName
        menuContextResult.isLandscapeModified = landscapeModified
        menuContextResult.isLandscapeUnlocked = result?.isUnlocked ?: false
        menuContextResult.isGalleryAndCameraButtonsDiscovery = landscapeActions.isGalleryAndCameraButtonsDiscovery()
        // The result is invalidated when the organizer was asked to scroll to "#random", or when
        // isAuthorCategoryChanged reports that the selection moved into or out of the author
        // category.
        if (_landscapeOrganizerParams.scrollToLandscapeId == "#random") {
            menuContextResult.isInvalidated = true
        }
        if (selectedId != null && isAuthorCategoryChanged(selectedId)) {
            menuContextResult.isInvalidated = true
        }
        p("LandscapeOrganizerViewModel", "setResult: $selectedId, modified=$landscapeModified, unlocked=${menuContextResult.isLandscapeUnlocked}")
        menuContextResult.setResultCode(resultCode)
        onResult(menuContextResult)
    }

    /**
     * Builds the add menu from the params and browseEnabled. Ids 0, 1 and 2 map back to camera,
     * gallery and browse in onAddMenuItemClick. Example: camera and open enabled with browse off
     * give [Camera(0), Photos(1)].
     */
    private fun showAddMenu() {
        val state = ButtonState(true)
        val landscapeItems = ArrayList<LandscapeItem>()
        if (_landscapeOrganizerParams.openCameraEnabled) {
            landscapeItems.add(LandscapeItem(0, Localizer.translate("Camera")))
        }
        if (_landscapeOrganizerParams.openEnabled) {
            landscapeItems.add(LandscapeItem(1, Localizer.translate("Photos")))
        }
        if (browseEnabled) {
            landscapeItems.add(LandscapeItem(2, Localizer.translate("Browse")))
        }
        state.items = landscapeItems.toTypedArray()
        addMenuState.value = FlagBox(state)
    }

    private fun showCurrentLandscapeSection() {
        // Does nothing in selection mode or when no landscape is selected. The section is then
        // left as it was.
        if (landscapeOrganizerParams.landscapeSelectionMode) return

        val selectedId = landscapeOrganizerParams.selectedLandscapeId ?: return
        val landscapeInfo = LandscapeInfoCollection.getOrNull(selectedId)
        // Remote, native and "#random" ids need no manifest. Any other id without loaded info or a
        // manifest clears the section and returns.
        val isSpecial = LandscapeInfo.isRemote(selectedId) or LandscapeInfo.isNative(selectedId) or (selectedId == "#random")
        var portalPhotoUrl: String? = null
        if (!isSpecial) {
            if (landscapeInfo == null || !landscapeInfo.hasManifest) {
                updateCurrentLandscapeSection(null)
                if (landscapeInfo == null) {
                    d("LandscapeOrganizerViewModel", "showCurrentLandscapeSection: info missing for $selectedId")
                }
                if (landscapeInfo != null && !landscapeInfo.hasManifest) {
                    d("LandscapeOrganizerViewModel", "showCurrentLandscapeSection: manifest missing for $selectedId")
                }
                return
            }
        }

        val viewItem: LandscapeViewItem
        // Three sources for the section item: a random pick for "#random", a repository item for a
        // regular id in a known category, and otherwise an item built here with a thumbnail url
        // from the server or the native repository.
        if (selectedId == "#random") {
            viewItem = logger.pickRandomItem() ?: return
        } else if (!isSpecial) {
            checkNotNull(landscapeInfo)
            val categoryId = logger.findCategoryForLandscape(selectedId)
            // A regular landscape that the repository cannot place in any category clears the
            // section.
            if (categoryId == null) {
                updateCurrentLandscapeSection(null)
                return
            }
            viewItem = FileLandscapeRepository.createItemForCategory(categoryId, landscapeInfo)
        } else {
            viewItem = LandscapeViewItem("", selectedId)
            viewItem.shortId = if (LandscapeInfo.isRemote(selectedId)) {
                LandscapeServer.parseShortId(selectedId)
            } else {
                selectedId
            }
            if (LandscapeInfo.isRemote(selectedId)) {
                portalPhotoUrl = LandscapeServer.resolvePhotoThumbnailUrl(viewItem.shortId)
            } else if (LandscapeInfo.isNative(selectedId)) {
                val nativeCategory = logger.getCategory("native")
                if (nativeCategory != null) {
                    val nativeViewItem = nativeCategory.findItem(selectedId)
                    if (nativeViewItem != null) {
                        viewItem.name = nativeViewItem.name
                    }
                }
                portalPhotoUrl = NativeLandscapeRepository.getThumbnailUrl(selectedId)
            }
            viewItem.thumbnailUrl = portalPhotoUrl
        }
        viewItem.isNative = LandscapeInfo.isNative(selectedId)
        // The section is updated only when the chosen item has a thumbnail url. Otherwise the
        // section keeps its previous state.
        if (viewItem.thumbnailUrl != null) {
            updateCurrentLandscapeSection(viewItem)
        }
    }

    private fun startDisposeTimer() {
        p("LandscapeOrganizerViewModel", "startDisposeTimer: ...")
        // Fires after disposeDelayMS. showFragment, onDisposeFragment and onDispose cancel it
        // through disposeTimerCancel.
        val timer = Timer(disposeDelayMS, 1)
        timer.onTick.addListener(DisposeTimerListener())
        timer.start()
        disposeTimer = timer
    }

    private fun updateGeoBinding() {
        // Only geo locations refresh the binding. For other locations the field keeps whatever
        // onLandscapeCardResult last stored.
        if (_landscapeOrganizerParams.isGeoLocation) {
            val locationId = landscapeOrganizerParams.locationInfo.id
            geoLandscapeBinding = GeoLandscapeBinding.read(locationId)
        }
    }

    /**
     * A null item gives a section with ActionModeState(false). A non-null item gets its action
     * buttons from buildActionModeState. An equal state is not assigned again, so observers of the
     * property see no repeat.
     */
    private fun updateCurrentLandscapeSection(viewItem: LandscapeViewItem?) {
        val currentLandscapeState = CurrentLandscapeSectionState()
        currentLandscapeState.currentItem = viewItem
        val actionModeState = viewItem?.let { buildActionModeState(it) } ?: ActionModeState(false)
        currentLandscapeState.actionModeState = actionModeState

        d("LandscapeOrganizerViewModel", "updateCurrentLandscapeSection: state=$currentLandscapeState")

        if (currentLandscapeSection.value == currentLandscapeState) return

        currentLandscapeSection.value = currentLandscapeState
    }

    /**
     * Shows the selected landscape in the current landscape section.
     * @param result object with selected landscape info
     */
    private fun updateCurrentLandscapeSectionFrom(result: LandscapeSelection) {
        // Does nothing in selection mode. A "random" selection shows a fresh random pick, which
        // may differ from the chosen landscape. Any other selection shows the repository's item,
        // and a missing item leaves the section unchanged.
        if (landscapeOrganizerParams.landscapeSelectionMode) return

        if (result.getCategory() == "random") {
            val random = logger.pickRandomItem()
            if (random != null) {
                updateCurrentLandscapeSection(random)
                return
            }
        } else {
            val landscapeViewItem = logger.getItem(result.getCategory(), result.getLandscapeId())
            if (landscapeViewItem != null) {
                updateCurrentLandscapeSection(landscapeViewItem)
            }
        }
    }

    /**
     * The current location item
     * changed event happened
     */
    private fun onLocationManagerChange(e: Event) {
        // Runs on location manager changes. When the selected location's landscape differs from
        // the organizer's selection, it applies that landscape to the list and section as
        // finishWithResult does, without reporting a result. It then stores the new id in the
        // params.
        val currentLocationId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)
        if (landscapeOrganizerParams.selectedLandscapeId == currentLocationId) {
            return
        }
        // An organizer opened with no selected landscape ignores location changes.
        if (landscapeOrganizerParams.selectedLandscapeId == null) {
            return
        }

        // The predicate accepts any item, so the first item the repository finds for the id is
        // used. No match ends the handling.
        val selectedViewItem = logger.findItemWhere(currentLocationId) { true } ?: return
        p("LandscapeOrganizerViewModel", "onLocationManagerChange: item=$selectedViewItem")
        val landscapeSelection = LandscapeSelection.fromViewItem(selectedViewItem)
        updateLandscapeInfo(landscapeSelection)
        selectLandscapeIfPresent(landscapeSelection)
        updateCurrentLandscapeSectionFrom(landscapeSelection)
        landscapeOrganizerParams.selectedLandscapeId = currentLocationId
    }

    /**
     * Update the landscape info
     * @param result object with selected landscape info
     */
    private fun updateLandscapeInfo(result: LandscapeSelection?) {
        // Deselects the previously selected item when the id changes, then selects the new one.
        // Only after that does it clear the landscape's isNew flag and apply both the info and the
        // collection. When info is missing, the selection changes still happen and only the isNew
        // step is skipped.
        if (result == null) return

        val landscapeInfo = LandscapeInfoCollection.getOrNull(result.getLandscapeId())
        val selectedId = _landscapeOrganizerParams.selectedLandscapeId
        val landscapeId = result.getLandscapeId()
        if (selectedId != null && landscapeId != selectedId) {
            val previousViewItem = logger.findItemWhere(selectedId) { it.isSelected }
            if (previousViewItem != null) {
                onLandscapeVisibilityChanged(previousViewItem.category, previousViewItem.landscapeId, false)
            }
        }
        onLandscapeVisibilityChanged(result.getCategory(), result.getLandscapeId(), true)
        if (landscapeInfo == null) {
            severe("landscapeInfo is null")
            return
        }

        landscapeInfo.isNew = false
        landscapeInfo.apply()
        LandscapeInfoCollection.apply()
    }

    private fun updateSelectedLandscapeId(params: LocationSettings) {
        selectedLandscapeStore.text = params.selectedLandscapeId
    }

    /**
     * Ends the organizer with a bare code and an optional landscape id, without touching the
     * selection, the section or the geo city stored by setResult.
     */
    private fun finishWithCode(code: Int, landscapeId: String? = null) {
        windowOpened = false
        val callback = onResult
        val menuContextResult = LandscapeOrganizerResult(code)
        menuContextResult.landscapeId = landscapeId
        callback(menuContextResult)
    }

    /**
     * Refreshes the item of an edited or unlocked selection, otherwise the category with pending updates
     */
    private fun selectLandscapeIfPresent(result: LandscapeSelection?) {
        // An edited or unlocked selection clears isEdited, selects the showcase item when
        // unlocked, and redispatches that item. Otherwise a category with pending updates clears
        // the flag, gets a full refresh and has its group state saved. A category missing from the
        // map ends the call.
        if (result == null) return

        val itemChanged: Boolean
        if (!result.isEdited && !result.isUnlocked) {
            itemChanged = false
        } else {
            result.isEdited = false
            if (result.isUnlocked) {
                logger.selectShowcaseItem(result.getCategory(), result.getLandscapeId())
            }
            itemChanged = true
        }
        val category = logger.getCategories()[result.getCategory()] ?: return
        if (itemChanged) {
            val index = category.items.indexOfFirst { it.landscapeId == result.getLandscapeId() }
            val existingViewItem = category.items[index]
            val action = LandscapeItemAction.createAddition(index, existingViewItem)
            itemChangedEvent.dispatch(action)
            return
        }
        if (category.hasUpdates) {
            category.hasUpdates = false
            val state = LandscapeCategoryState(category.id)
            state.isFullRefresh = true
            onCategoryStateChanged(state)
            logger.getShowcaseRepo().saveGroupState(category)
        }
    }

    /**
     * Runs on the first category change during a restore. A failed author load returns early and
     * leaves restoring set, so the next change tries again. Otherwise a toast says whether any
     * author landscapes came back.
     */
    private fun onRestoringFinished(items: List<CategoryViewItem>) {
        p("LandscapeOrganizerViewModel", "onRestoringFinished:")
        val authorCategory = items.firstOrNull { "author" == it.id }
        if (authorCategory != null && authorCategory.isLoadFailed) {
            return
        }
        val restored = Localizer.translate("Your landscapes restored")
        val haveItems = authorCategory?.items?.isNotEmpty() ?: false
        val message = if (!haveItems) Localizer.translate("No landscapes found") else restored
        val toast = ToastMessage(message, true)
        Clock.mainThread().post { onShowToast(toast) }
        // haveItems implies the author category was found, so the index is valid. The scroll to
        // that category is posted to the main thread after the toast.
        if (haveItems) {
            val realCount = items.indexOf(authorCategory)
            Clock.mainThread().post { onScrollToCategory(realCount) }
        }
        restoring = false
    }

    private fun updateTitle(viewItem: LandscapeViewItem) {
        // Native items use their own name, with a generic title when the name is null. Items in
        // the "random" category get a dedicated title, and all other items get the generic one.
        val text = if (viewItem.isNative) {
            viewItem.name ?: Localizer.translate("Landscape")
        } else if (viewItem.category == "random") {
            Localizer.translate("Random landscape")
        } else {
            Localizer.translate("Landscape")
        }
        title.value = text
    }

    fun onRetryShowcaseLoad() {
        p("LandscapeOrganizerViewModel", "onRetryShowcaseLoad")
        logger.getShowcaseRepo().loadMore()
    }

    /**
     * Save the state to be restored later
     */
    fun saveState(out: Bundle) {
        landscapeActions.saveState(out)
        mediaActions.onSaveInstanceState(out)
        out.putBoolean("comment_opened", commentOpened)
    }

    /**
     * Returns true if the list must be reloaded for the new params
     */
    fun isReloadRequired(newParams: LocationSettings): Boolean {
        // Pending reply-to-comment params always force a reload.
        if (landscapeOrganizerParams.replyToCommentParams != null) return true

        val licenseManager = YoModel.licenseManager
        // No reload only when the params are not different, the selected id is unchanged, the
        // license is still as it was at construction, there is no scroll target and no discovery
        // is requested. Example: same params except scrollToLandscapeId "x" gives true.
        if (!_landscapeOrganizerParams.isDifferentFrom(newParams)) {
            if (_landscapeOrganizerParams.selectedLandscapeId == newParams.selectedLandscapeId &&
                unlimitedLicense == licenseManager.isUnlimited
            ) {
                val scrollToLandscapeId: CharSequence? = newParams.scrollToLandscapeId
                if (scrollToLandscapeId.isNullOrEmpty() && !newParams.galleryAndCameraButtonsDiscovery) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Reopens a hidden organizer. It cancels any pending dispose timer, reloads the random
     * category when "#random" is selected, and redispatches locked native items so they redraw. It
     * then rebuilds the section and the geo binding.
     */
    fun showFragment() {
        p("LandscapeOrganizerViewModel", "onShowFragment")
        if (windowOpened) {
            ErrorReporter.report(IllegalStateException("onShowFragment() called when the window is opened"))
        }
        windowOpened = true
        AppInitializer.checkMainThread()

        disposeTimerCancel()

        if ("#random" == _landscapeOrganizerParams.selectedLandscapeId) {
            logger.reloadCategoryItems("random")
        }
        val native = logger.getCategory("native")
        if (native != null) {
            native.items.forEachIndexed { index, oldItem ->
                if (NativeLandscapeRepository.isLocked(oldItem)) {
                    val newItem = native.items[index]
                    val action = LandscapeItemAction.createAddition(index, newItem)
                    itemChangedEvent.dispatch(action)
                }
            }
        }

        showCurrentLandscapeSection()
        updateGeoBinding()
    }

    fun handleEraserResult(code: Int, eraserResult: LandscapeResult) {
        // Codes 7 and 9 are the values mapActivityCode produces from helper codes 4 and 3. Any
        // other code is ignored.
        when (code) {
            7 -> landscapeActions.onEraserResult(eraserResult)
            9 -> landscapeActions.onMaskEraserResult(eraserResult)
        }
    }

    fun onStorageMigrationFinished() {
        p("LandscapeOrganizerViewModel", "onStorageMigrationFinished")
        restoreUserLandscapes()
    }

    fun onShowcaseAction(code: Int) {
        showcaseActions.performAction(code)
    }

    fun onActivityOpened(state: MapRequest) {
        // Code 6 is the value mapShowcaseActivityCode produces, so only showcase-launched
        // activities notify the showcase.
        if (state.code == 6) {
            showcaseActions.onDownloadActivityOpened()
        }
    }

    fun onStorageWizardFinish(myIsGranted: Boolean) {
        p("LandscapeOrganizerViewModel", "onStorageWizardFinish: granted=$myIsGranted")
        if (!myIsGranted) {
            return
        }
        restoreUserLandscapes()
    }

    /**
     * Routes results by request code, and result code 10 counts as success. Code 3 carries a
     * selected photo and code 4 a browsed file. Code 6 ends a showcase unlock. Codes 11 and 12
     * carry a chosen storage folder, and 12 also goes to the importer as code 1. Code 13 goes to
     * the importer as code 2. Other codes are ignored.
     */
    fun onActivityResult(result: ActivityResult) {
        when (result.requestCode) {
            3 -> {
                if (result.resultCode == 10) {
                    val reply = result.data
                    if (reply != null) {
                        p("LandscapeOrganizerViewModel", "onPhotoSelected uri=" + reply + ", type=" + result.mimeType)
                        landscapeActions.onPhotoSelected(reply)
                    }
                }
            }

            4 -> {
                if (result.resultCode == 10) {
                    val path = result.data
                    if (path != null) {
                        p("LandscapeOrganizerViewModel", "onBrowseFileResult: uri=" + path + ", type=" + result.mimeType)
                        openLandscapeFile(path)
                    }
                }
            }

            6 -> {
                showcaseActions.onUnlockResult()
            }

            11 -> {
                onStorageFolderSelected(result.resultCode, result.data)
            }

            12 -> {
                onStorageFolderSelected(result.resultCode, result.data)
                mediaActions.onActivityResult(result.withCode(1))
            }

            13 -> {
                // Throws IllegalStateException when storage has no uri, before the importer sees
                // the result.
                if (AppOptions.storageUri == null) throw IllegalStateException("Storage uri is null")
                mediaActions.onActivityResult(result.withCode(2))
            }
        }
    }

    /**
     * Sends a result with code 14 and the surprise id straight to onResult. windowOpened and the
     * selection are left unchanged.
     */
    fun onLandscapeSurpriseSelected(surpriseId: String) {
        val result = LandscapeOrganizerResult()
        result.setResultCode(14)
        result.surpriseId = surpriseId
        onResult(result)
    }

    /**
     * Add new photo or select from the gallery
     */
    fun onAddClick() {
        p("LandscapeOrganizerViewModel", "onAddClick")
        showAddMenu()
    }

    fun reloadAuthorLandscapes() {
        logger.reloadCategoryItems("author")
    }

    /**
     * The first back press hides a visible discovery. It mutates the current state and assigns it
     * back so that observers are notified. Any other back press closes the organizer with no
     * selection and code 11. It always returns true.
     */
    fun onBackPressed(): Boolean {
        val discoveryState = busyState.value
        if (discoveryState != null && discoveryState.isVisible) {
            discoveryState.isVisible = false
            busyState.value = discoveryState
            return true
        }
        finishWithResult(null, 11)
        return true
    }

    fun onThumbnailLoadingFinished() {
        // Also read by the next onLoadingFinished. Only categories not yet flagged get a
        // state-change event, so repeated calls send nothing new.
        thumbnailsLoaded = true
        val categories = checkNotNull(logger.getItems().value)
        p("LandscapeOrganizerViewModel", "onThumbnailLoadingFinished: updating ${categories.size} categories")
        for (i in categories.indices) {
            val category = categories[i]
            if (!category.isThumbnailsLoaded) {
                category.isThumbnailsLoaded = true
                onCategoryStateChanged(LandscapeCategoryState(category.id))
            }
        }
    }

    fun onShowcaseDiscoveryShown() {
        shouldRefresh = true
    }

    /**
     * Open the camera
     */
    fun onCameraClick() {
        // In discovery mode, discovery is hidden and an analytics event is logged. The organizer
        // always closes with code 15.
        if (landscapeActions.isGalleryAndCameraButtonsDiscovery()) {
            hideDiscovery()
            Analytics.logEvent("lo_discovery_open_camera", null)
        }

        finishWithCode(15)
    }

    /**
     * Attaches a view. The order matters: the params must be set before any code that reads them,
     * and loadCategories runs last, so that onLoadingFinished and the category callbacks see the
     * new params, listeners and section.
     */
    fun onViewCreated(params: LocationSettings, savedState: Bundle?) {
        p("LandscapeOrganizerViewModel", "onViewCreated: isPortrait=$isPortrait")
        if (windowOpened) {
            ErrorReporter.report(IllegalStateException("onViewCreated() called when the window is opened"))
        }
        windowOpened = true
        p("onViewCreated(), viewCounter=${++viewCounter}")
        val counter = viewCounter
        // In strict builds a second attached view fails this check and throws
        // IllegalStateException. In other builds it is only reported below.
        check(counter == 1 || !BuildFlags.isStrict)
        if (counter > 1) {
            ErrorReporter.report(IllegalStateException("More than one view attached to the model"))
        }
        title.value = Localizer.translate("Landscape")
        if (savedState != null) {
            landscapeActions.restoreState(savedState)
            mediaActions.onRestoreInstanceState(savedState)
            commentOpened = savedState.getBoolean("comment_opened", false)
        }
        navigationEnabled.value = !params.landscapeSelectionMode
        updateOrganizerParams(params)
        // Dialog, progress and item-state listeners are added on the first view creation only and
        // call the current view callbacks. The item listener also moves the current section when
        // its landscape is removed or updated.
        if (!viewListenersAdded) {
            showcaseActions.deleteDialogState.add { state -> onShowDeleteLandscapesDialog(checkNotNull(state)) }
            showcaseActions.progressVisible.add { visible -> onProgressStateChanged(ProgressState.create(visible)) }
        }
        // Keeps the section in step with item changes. When the current landscape is removed, the
        // section falls back to a fixed native landscape, or to the removed item when the native
        // category lacks it. When it is updated, the section shows the new item. Every action is
        // passed on to itemChangedEvent.
        val itemStateListener = createListener<LandscapeItemAction> { state ->
            val stateItem = state.item as LandscapeViewItem
            var newSectionItem: LandscapeViewItem? = null
            if (state.isRemoved && stateItem.landscapeId == currentLandscapeSection.value.currentItem?.landscapeId) {
                // the current landscape is gone, fall back to the default native landscape
                val nativeItems = logger.getCategory("native")?.items
                newSectionItem = nativeItems?.firstOrNull { it.landscapeId == "com.yowindow.village" } ?: stateItem
            } else if (state.isUpdated && stateItem.landscapeId == currentLandscapeSection.value.currentItem?.landscapeId) {
                newSectionItem = stateItem
            }
            if (newSectionItem != null) {
                updateCurrentLandscapeSection(newSectionItem)
            }
            itemChangedEvent.dispatch(state)
        }
        // Only the listener built on the first call is registered. Later calls create one that is
        // never added.
        if (!viewListenersAdded) {
            showcaseActions.onItemStateChange.addListener(itemStateListener)
            logger.itemUpdates.addListener(itemStateListener)
            viewListenersAdded = true
        }
        // Opens the reply card only once per reply. commentOpened survives recreation through
        // saveState.
        if (!commentOpened) {
            val commentItem = params.replyToCommentParams
            if (commentItem != null) {
                openCommentReply(commentItem)
            }
        }
        showCurrentLandscapeSection()
        updateGeoBinding()
        // Added on each view creation, and removed in onViewDestroyed and in onDispose.
        locationManager.changeSignal.add(locationListener)
        loadCategories()
    }

    fun onPhotoFileUri(photoFileUri: String) {
        landscapeActions.openPhotoFile(photoFileUri)
    }

    /**
     * Redraws layout-dependent parts after a configuration change. A non-empty author category
     * gets a full refresh. The native category switches its horizontal layout to match the
     * orientation. Only when that layout flips does a visible discovery get a fresh
     * DiscoveryState(true), so that it is redrawn.
     */
    fun onConfigurationChanged() {
        p("LandscapeOrganizerViewModel", "onConfigurationChanged")

        val categories = logger.getCategories()
        val authorCategory = categories["author"]
        val haveLandscapes = authorCategory?.items?.isNotEmpty() ?: false
        if (haveLandscapes) {
            val state = LandscapeCategoryState("author")
            state.isFullRefresh = true
            onCategoryStateChanged(state)
        }

        val myIsPhone = !isPortrait
        val record = checkNotNull(categories["native"])
        if (record.isHorizontalLayout != myIsPhone) {
            record.isHorizontalLayout = myIsPhone
            val state = LandscapeCategoryState(record.id)
            state.isFullRefresh = true
            onCategoryStateChanged(state)

            val discoveryState = busyState.value
            if (discoveryState?.isVisible ?: false) {
                busyState.value = DiscoveryState(true)
            }
        }
    }

    /**
     * Like onCameraClick and onGalleryClick, it hides discovery when that mode is on, but it opens
     * the add menu instead of closing the organizer.
     */
    fun onDiscoveryAddClick() {
        if (landscapeActions.isGalleryAndCameraButtonsDiscovery()) {
            hideDiscovery()
        }
        showAddMenu()
    }

    /**
     * Balances onViewCreated: it decrements the view counter and drops the location listener. A
     * visible discovery becomes DiscoveryState(false), not null, so requestDiscovery can show it
     * again later.
     */
    fun onViewDestroyed() {
        p("LandscapeOrganizerViewModel", "onViewDestroyed")
        p("onViewDestroyed(), viewCounter=${--viewCounter}")
        locationManager.changeSignal.remove(locationListener)
        val discoveryState = busyState.value
        if (discoveryState != null && discoveryState.isVisible) {
            busyState.value = DiscoveryState(false)
        }
    }

    /**
     * Ids match those built in showAddMenu. Any other id throws Error.
     */
    fun onAddMenuItemClick(item: LandscapeItem) {
        when (item.id) {
            0 -> onCameraClick()
            1 -> onGalleryClick()
            2 -> onBrowseClick()
            else -> throw Error("Unknown item ${item.id}")
        }
    }

    fun requestDiscovery() {
        updateDiscovery()
    }

    fun onDiscoveryDismissed() {
        busyState.value = DiscoveryState(false)
    }

    /**
     * Builds the landscape permission request with helper code 1 remapped to 124. Any other helper
     * code throws.
     */
    fun createLandscapePermissionRequest(): PermissionRequest {
        val request = landscapeActions.createPermissionRequest().copy()
        request.requestCode = mapPermissionRequestCode(request.requestCode)
        return request
    }

    /**
     * Handles the action buttons built by buildActionModeState. Codes 1 and 256 open the landscape
     * card, 65536 and 1048576 close with codes 18 and 17, and 268435456 goes through the sky-mask
     * check in onEditCurrentLandscape. Other codes, or an empty section, do nothing.
     */
    fun onCurrentLandscapeAction(code: Int) {
        p("LandscapeOrganizerViewModel", "onCurrentLandscapeActionClick: $code")
        val viewItem = currentLandscapeSection.value.currentItem ?: return

        when (code) {
            1, 256 -> openLandscapeCard(createEditorBundle(viewItem))
            65536 -> finishWithCode(18)
            1048576 -> finishWithCode(17)
            268435456 -> onEditCurrentLandscape()
        }
    }

    fun createEditorBundle(viewItem: LandscapeViewItem): Bundle {
        return createEditorBundle(viewItem, null)
    }

    fun onDeleteSelectedClick() {
        showcaseActions.deleteSelected()
    }

    /**
     * Both overloads build the card bundle from the params' location id and geo flag, the item, a
     * fixed false flag, the current geoLandscapeBinding and an optional comment id.
     */
    fun createEditorBundle(viewItem: LandscapeViewItem, commentId: String?): Bundle {
        return LandscapeBundleFactory.createBundle(
            _landscapeOrganizerParams.locationInfo.id,
            _landscapeOrganizerParams.isGeoLocation,
            viewItem,
            false,
            geoLandscapeBinding,
            commentId
        )
    }

    fun onCancelSelectionClick() {
        showcaseActions.cancelSelection()
    }

    /**
     * Main-thread only. It cancels the dispose timer and leaves all other state in place.
     */
    fun onDisposeFragment() {
        p("LandscapeOrganizerViewModel", "onDestroyFragment")
        AppInitializer.checkMainThread()
        disposeTimerCancel()
    }

    /**
     * Storage permission request with code 123. Its callback reloads user landscapes only when the
     * grant array is non-empty and the permission checker now reports storage as granted.
     */
    fun createStoragePermissionRequest(): PermissionRequest {
        val request = PermissionRequest(arrayOf(PermissionType.STORAGE))
        request.requestCode = 123
        request.message = Localizer.translate("A permission required to open files")
        request.callback = object : ResultHandler() {
            override fun handleResult(grantResults: IntArray) {
                if (grantResults.isEmpty()) return
                if (!permissionChecker.isGranted(PermissionType.STORAGE)) return
                restoreUserLandscapes()
            }
        }
        return request
    }

    /**
     * Same discovery handling as onCameraClick, but closes with code 16.
     */
    fun onGalleryClick() {
        if (landscapeActions.isGalleryAndCameraButtonsDiscovery()) {
            hideDiscovery()
            Analytics.logEvent("lo_discovery_browse_for_photo", null)
        }
        finishWithCode(16)
    }

    /**
     * Menu code 16777216 passes the item to landscapeActions. Code 268435456 opens the editor
     * directly, without the sky-mask check used in onCurrentLandscapeAction.
     */
    fun onCurrentLandscapeMenuItemClick(code: Int) {
        val viewItem = currentLandscapeSection.value.currentItem ?: return
        when (code) {
            16777216 -> landscapeActions.handleItemAction(viewItem)
            268435456 -> landscapeActions.editLandscape()
        }
    }

    /**
     * Starts the ten-minute dispose countdown. showFragment cancels it if the organizer is shown
     * again first.
     */
    fun onHideFragment() {
        p("LandscapeOrganizerViewModel", "onHideFragment")
        AppInitializer.checkMainThread()
        startDisposeTimer()
    }

    fun requestRefresh() {
        shouldRefresh = true
    }

    /**
     * Only pending items are removed from the repository. Other deleted items are left for the
     * repository's own deletion flow.
     */
    fun onItemDeleted(landscapeViewItem: LandscapeViewItem) {
        if (landscapeViewItem.isPending) {
            logger.removeItem(landscapeViewItem)
        }
    }

    /**
     * In selection mode a click toggles the item. In select mode a premium item without an
     * unlimited license opens the unlock dialog, unless the store check on CoreModel reports true.
     * Outside select mode a click opens the landscape card, with a random pick standing in for the
     * random item. Any other click closes with the item and code 10.
     */
    fun onItemClick(index: Int, viewItem: LandscapeViewItem) {
        p("LandscapeOrganizerViewModel", "onItemClick: $viewItem")
        if (selectionModeState.value.isEnabled) {
            showcaseActions.toggleItemSelection(index, viewItem)
            return
        }
        val licenseManager = YoModel.licenseManager
        val shouldUnlock = viewItem.isPremium && !licenseManager.isUnlimited

        if (AppMode.isSelectMode() && shouldUnlock && !CoreModel.instance.isRuStore()) {
            onShowUnlockDialog(LandscapeDialogState(true, viewItem.landscapeId))
            return
        }
        if (!AppMode.isSelectMode()) {
            var item = viewItem
            if ("random" == item.category) {
                item = checkNotNull(logger.pickRandomItem())
            }
            openLandscapeCard(createEditorBundle(item))
            return
        }
        finishWithResult(LandscapeSelection.fromViewItem(viewItem), 10)
    }

    /**
     * Handles the landscape card's reply. Code 11 ends at once. The binding and item are read from
     * the extras for every other code, and the binding may become null. Codes 12, 13, 14 and 17 to
     * 19 are handled before result.data is required. Any other code needs data, and then the
     * card's item is scrolled to and chosen unless it was just unlocked.
     */
    fun onLandscapeCardResult(result: ActivityResult) {
        val resultCode = result.resultCode
        p("LandscapeOrganizerViewModel", "onLandscapeCardResult: $resultCode")
        if (resultCode == 11) return

        geoLandscapeBinding = result.extras.getString("geoLandscapeBinding")
        var viewItem = LandscapeViewItem.fromJsonString(result.extras.getString("item", "{}"))
        when (resultCode) {
            12 -> return
            13 -> {
                landscapeModified = true
                // Marks the model modified and reloads the author category without closing the
                // organizer.
                handleEditLandscapeResult(null)
                return
            }
            14 -> {
                windowOpened = false
                val callback = onResult
                val surpriseResult = LandscapeOrganizerResult(resultCode)
                surpriseResult.surpriseId = result.extras.getString("surprise_id")
                callback(surpriseResult)
                return
            }
            17, 18, 19 -> {
                finishWithCode(resultCode, viewItem.landscapeId)
                return
            }
        }
        if (result.data == null) return

        if (result.extras.getBoolean("edited", false)) {
            landscapeModified = true
        }
        // A card opened for the random item returns the random category's first item instead. The
        // category must exist, and an empty one throws on items[0].
        if ("random" == viewItem.category) {
            val category = checkNotNull(logger.getCategory("random"))
            viewItem = category.items[0]
        }
        if (result.extras.getBoolean("landscape_unlocked", false)) {
            onLandscapeUnlocked(viewItem)
            return
        }
        scrollToLandscapeItem(viewItem)
        finishWithResult(LandscapeSelection.fromViewItem(viewItem), 10)
    }

    /**
     * Reloads only the edited item's category. The repository's reload then drives the category
     * callbacks.
     */
    fun onLandscapeEditedFromCategory(landscapeViewItem: LandscapeViewItem) {
        p("LandscapeOrganizerViewModel", "onLandscapeEditedFromCategory:")
        logger.reloadCategoryItems(landscapeViewItem.category)
    }

    /**
     * Releases everything the model registered. It clears the dispatchers and properties, disposes
     * the helpers and the repository, removes the showcase and location listeners, cancels the
     * timer and drops onDisposeTimeout.
     */
    override fun onDispose() {
        p("LandscapeOrganizerViewModel.onDispose()")
        itemChangedEvent.removeAll()
        addMenuState.removeAll()
        title.removeAll()
        currentLandscapeSection.removeAll()
        navigationEnabled.removeAll()
        landscapeCreateState.removeAll()
        dialogRequest.removeAll()
        landscapeActions.dispose()
        showcaseActions.dispose()
        logger.getShowcaseRepo().onItemsChanged.remove(showcaseListener)
        logger.dispose()
        disposeTimerCancel()
        landscapeChanged.removeAll()
        locationManager.changeSignal.remove(locationListener)
        onDisposeTimeout = null
    }

    fun onEditSkyMask() {
        mediaActions.continueImport()
    }

    /**
     * Scrolls to the new landscape before closing with it, as onLandscapeCardResult does.
     * isCreated stays false here.
     */
    fun onLandscapeCreated(landscapeItem: LandscapeViewItem) {
        scrollToLandscapeItem(landscapeItem)
        finishWithResult(LandscapeSelection.fromViewItem(landscapeItem), 10)
    }

    /**
     * Same as onLandscapeCreated, but flags the selection as unlocked. selectLandscapeIfPresent
     * then selects it in the showcase and setResult reports isLandscapeUnlocked.
     */
    fun onLandscapeUnlocked(viewItem: LandscapeViewItem) {
        p("LandscapeOrganizerViewModel", "onLandscapeUnlocked: ${viewItem.landscapeId}")
        scrollToLandscapeItem(viewItem)
        val selection: LandscapeSelection = LandscapeSelection.fromViewItem(viewItem)
        selection.isUnlocked = true
        finishWithResult(selection, 10)
    }

    fun onLandscapesDeletedFromCategory(viewItems: List<LandscapeViewItem>?) {
        if (viewItems == null) return

        p("LandscapeOrganizerViewModel", "onLandscapesDeletedFromCategory: count=${viewItems.size}")
        // Every item is taken to share the first item's category. A null list is ignored, and an
        // empty one makes first() throw NoSuchElementException.
        logger.onLandscapesDeleted(viewItems.first().category, viewItems)
    }

    fun onTutorialClick() {
        val mapRequest = MapRequest()
        // The language must be known, or checkNotNull throws. It is converted to the server's
        // language tag before the tutorial address is built on the current host and opened with
        // code 10.
        val lang = checkNotNull(Localizer.getLanguage())
        val languageTag = Localizer.toServerLanguage(lang)
        mapRequest.url = "http://" + CoreModel.getCurrentHost() + "/tutorial/create_photo_landscape/" + languageTag
        mapRequest.code = 10
        onOpenActivity(mapRequest)
    }

    /**
     * When the item is selectable and selection mode is off, selection mode starts with this item
     * and the method returns true. Otherwise it returns false and changes nothing.
     */
    fun isAuthorLandscapeChanged(index: Int, viewItem: LandscapeViewItem): Boolean {
        val currentState = selectionModeState.value
        if (viewItem.isSelectable && !currentState.isEnabled) {
            showcaseActions.startSelection(index, viewItem)
            return true
        }
        return false
    }

    fun updateOrganizerParams(params: LocationSettings) {
        // The params are assigned first because onLandscapeOrganizerOpenOk and
        // updateSelectedLandscapeId both read the new value.
        _landscapeOrganizerParams = params
        onLandscapeOrganizerOpenOk(_landscapeOrganizerParams)
        updateSelectedLandscapeId(_landscapeOrganizerParams)

        p("LandscapeOrganizerViewModel", "updateOrganizerParams: selectedLandscapeId=${params.selectedLandscapeId}, scrollToLandscape=${params.scrollToLandscapeId}, discovery=${params.galleryAndCameraButtonsDiscovery}")
    }

    /**
     * Opens the reply card for new params even if a reply was already opened, by clearing
     * commentOpened first.
     */
    fun onReplyParamsChanged(organizerParams: LocationSettings) {
        val commentItem = organizerParams.replyToCommentParams
        if (commentItem != null) {
            commentOpened = false
            openCommentReply(commentItem)
        }
    }

    fun onMoreClick(viewItem: CategoryViewItem) {
        p("LandscapeOrganizerViewModel", "onMoreClick: $viewItem")
        // A click while in selection mode only leaves selection mode and opens nothing.
        if (showcaseActions.selectionModeState.value.isEnabled) {
            showcaseActions.exitSelectionMode()
            return
        }
        val copy: CategoryViewItem
        // A category with more than 500 items is passed as a bare id-and-title item. One with 500
        // or fewer is passed as a full copy.
        if (viewItem.items.size > 500) {
            copy = CategoryViewItem(
                viewItem.id,
                viewItem.title
            )
        } else {
            copy = viewItem.copy()
        }
        val arg = CategoryBundleFactory.create(
            _landscapeOrganizerParams.locationInfo.id,
            _landscapeOrganizerParams.isGeoLocation,
            copy
        )
        dialogRequest.dispatch(arg)
    }

    /**
     * With SAF on and storage initialized, an available storage dir on the primary root is
     * imported directly, and any other available dir reopens the folder picker with code 13. An
     * unavailable dir makes storage forget the folder and run the restoration wizard. Without SAF,
     * a granted storage permission reloads at once and a missing one asks for it. With SAF on but
     * storage not initialized, the wizard runs.
     */
    fun onRestoreUserItemsClick() {
        p("LandscapeOrganizerViewModel", "onRestoreUserItemsClick")
        val storage = YoStorage.getLandscapeStorageAccess()
        if (FeatureFlags.isSafEnabled() && storage.isInitialized()) {
            // Should scan folder now, storage is initialized
            if (YoStorage.getLandscapeStorageAccess().isStorageDirAvailable()) {
                // if not using primary storage root, user must select folder again
                if (storage.isUsingPrimaryStorageRoot()) {
                    val storageUri = checkNotNull(storage.getStorageUri())
                    mediaActions.importLandscapesFromUri(storageUri)
                    return
                }
                val mapRequest = MapRequest()
                mapRequest.code = 13
                onOpenActivity(mapRequest)
                return
            }
            // Reset storage and open wizard
            storage.forgetCurrentStorageFolder()
            onStorageAction?.invoke(TaskMode.RESTORATION)
        } else {
            if (!FeatureFlags.isSafEnabled()) {
                if (permissionChecker.isGranted(PermissionType.STORAGE)) {
                    restoreUserLandscapes()
                    return
                }
                val permissionRequest = createStoragePermissionRequest()
                onShowPermissionDialog(permissionRequest)
                return
            }
            // Storage is not initialized, open Storage wizard
            onStorageAction?.invoke(TaskMode.RESTORATION)
        }
    }
}
