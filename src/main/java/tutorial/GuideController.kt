/*
 * Picks which single tutorial guide to show when the app window starts, and tracks the one guide
 * that is running. startFirstGuide may run only once. It calls chooseFirstGuide, which walks an
 * ordered list of conditions and starts at most one guide through startGuide. startGuide cancels
 * any running guide before making the new one current, and a dismissed guide calls clearGuide on
 * its way out. Listeners on guides' finish events chain follow-ups: the initial location guide
 * leads to the swipe tutorial, the swipe tutorial leads to onSwipeDone, and the inspector guide
 * leads to showFallbackGuide.
 */
package tutorial

import analytics.Analytics
import report.ErrorReporter
import app.location.LocationRepository
import app.store.CoreModel
import app.task2.AppWindow
import app.util.GuideGate
import config.FeatureFlags
import rs.core.d
import rs.core.event.ChangeListener
import rs.core.log
import rs.core.severe
import time.TimeUtils
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.UiOptions

abstract class GuideController(private val win: AppWindow) {
    /**
     * Holds the one running guide. It is set by startGuide and cleared by clearGuide, dispose and
     * the inspector finish listener.
     */
    var currentGuide: TutorialGuide? = null
    private var firstGuideStarted = false
    private var inspectorStarted = false
    private var disposed = false


    val window: AppWindow
        get() {
            return win
        }

    /**
     * Attached to the initial location guide's finish event. After a non-cancelled end, it starts
     * the swipe tutorial at once unless feature flags are active or the swipe guide is complete,
     * and it chains guideFinishedListener so onSwipeDone follows.
     */
    private val swipeGuideListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            val g = data as TutorialGuide
            val cancelled = g.cancelled
            // finish runs before the cancelled check, so the guide ends either way. A second
            // finish call returns early.
            g.finish()
            if (cancelled) return

            if (FeatureFlags.isActive || AppOptions.isSwipeGuideComplete()) return
            log("Initial TimeSwipeGuide()")
            val guide = SwipeTutorialTask(this@GuideController)
            guide.autoLaunch = true
            guide.finishEvent.addListener(guideFinishedListener)
            startGuide(guide)
        }
    }

    /**
     * Attached to swipe tutorials. Only a non-cancelled end reaches onSwipeDone.
     */
    private val guideFinishedListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            val g = data as TutorialGuide
            val cancelled = g.cancelled
            g.finish()
            if (cancelled) return

            onSwipeDone()
        }
    }

    /**
     * Returns true when a guide was started or the choice was handed off: active feature flags, or
     * a subclass check returning true. Returns false when no condition matched. A missing fixed
     * home always wins first. After that, a pending swipe tutorial or swipe reminder comes next,
     * and only then the priority list.
     */
    private fun chooseFirstGuide(): Boolean {
        val model = YoModel
        if (model.locationManager.fixedHomeId == null) {
            val g: TutorialGuide = InitialLocationGuide(this)
            g.finishEvent.addListener(swipeGuideListener)
            startGuide(g)
            return true
        }

        if (FeatureFlags.isActive) return true

        val now = TimeUtils.now()
        var isSwipeNeeded: Boolean = false
        val o = AppOptions

        // The reminder counts as expired when its time is unset or more than 5184000000 ms old.
        // For example, a reminder time set 5184000001 ms ago is expired.
        val isScreenSwipeExpired = TimeUtils.isUnset(o.getSwipeReminderTime()) || (now - o.getSwipeReminderTime()) > 5184000000L

        if (isScreenSwipeExpired) {
            // Once expired, GuideGate.isDue judges the stored count. When it is not due, the count
            // is raised by one, so each launch feeds the next check.
            if (GuideGate.isDue(o.getSwipeReminderCount())) {
                isSwipeNeeded = true
            } else {
                o.setSwipeReminderCount(o.getSwipeReminderCount() + 1)
            }
        }

        // This branch runs only when the swipe guide is complete and no reminder is due. Otherwise
        // the else branch shows the swipe tutorial.
        if (o.isSwipeGuideComplete() && !isSwipeNeeded) {

            // The HUD hint counts as seen if the HUD is visible now or the hint flag was stored.
            val isHudHintSeen = UiOptions.hud.isVisible || o.isHudHintShown()
            if (!isHudHintSeen) {
                val home = GuideTask(this)
                home.index = 1
                home.autoLaunch = true
                startGuide(home)
                return true
            }

            if (!o.isInspectorGuideShown() && !UiOptions.Hud.inspector.isVisible) {
                startInspectorGuide()
                return true
            }

            if (isLocationGuideNeeded()) {
                return true
            }

            val homeInfo = LocationRepository.requireById(model.locationManager.getHomeId())
            if (homeInfo.isHoliday(TimeUtils.nowLocal(homeInfo.getTimeZone()), 4) && o.getEggHunt().isEnabled && !EggHuntOptions.isWelcomeSeen()) {
                val guide = EggHuntWelcomeScreen(this)
                startGuide(guide)
                return true
            }

            if (RadarButtonGuide.canShow()) {
                val guide = RadarButtonGuide(this)
                startGuide(guide)
                return true
            }

            if (LandscapeDiscoveryGuide.canShow()) {
                val guide = LandscapeDiscoveryGuide(this)
                startGuide(guide)
                return true
            }

            if (isFeatureGuideNeeded()) {
                return true
            }

            if (GuideTask.isAvailable()) {
                val guide = GuideTask(this)
                startGuide(guide)
                return true
            }

            // The PSI hint is pending only when its timestamp is set and lies within 60000 ms of
            // now. For example, shown 30000 ms ago means pending, which blocks the new promo
            // below.
            var isPsiHintPending = false
            val psiTimestamp = AdsSettings.getPsiDisplayTimestamp()
            if (!TimeUtils.isUnset(psiTimestamp)) {
                isPsiHintPending = (now - psiTimestamp) < 60000L
            }

            // All five conditions must hold. The session count must be at least 15.
            val showNewPromo = CoreModel.isNotSberStore()
                    && o.isPromoEnabled()
                    && CoreModel.isFreeEdition()
                    && AppPreferences.getActivitySessionCount() >= 15L
                    && !isPsiHintPending
            if (showNewPromo) {
                val guide = SingleInstanceGuide(this)
                startGuide(guide)
                return true
            }

            // When a promo was shown, the checks below are skipped.
            if (showPromoGuide()) return true

            // A sale period restarts when no start time is stored (0) or the stored one is more
            // than 2592000000 ms old. The restart stores today, resets the "sale" counter to 0 and
            // sets its trigger to 4. LaunchGuide then shows once the activity session count
            // reaches the trigger, so with trigger 4, session 4 qualifies. A trigger of -1 turns
            // it off.
            if (model.licenseManager.isSaleMode && model.licenseManager.isFree) {
                val today = TimeUtils.now()
                val saleStartTime = o.getSaleStartTime()
                if (saleStartTime == 0L || saleStartTime + 2592000000L < today) {
                    o.setSaleStartTime(today)
                    AppOptions.setCounter("sale", 0L)
                    AppOptions.setCounterTrigger("sale", 4L)
                }
                val counterTriggerValue = AppOptions.getCounterTrigger("sale")

                if (counterTriggerValue != -1L && AppPreferences.getActivitySessionCount() >= counterTriggerValue) {
                    val guide = LaunchGuide(this)
                    startGuide(guide)
                    return true
                }
            }

            if (ReportWeatherGuide.canShow()) {
                val guide = ReportWeatherGuide(this)
                startGuide(guide)
                return true
            }

        } else {

            // Reached when the swipe guide is incomplete or a reminder is due. The analytics event
            // and remindMe mark only the reminder case.
            log("First TimeSwipeGuide()")
            if (isSwipeNeeded) {
                Analytics.logEvent("screen_swipe_reminder", null)
            }
            val guide = SwipeTutorialTask(this)
            guide.remindMe = isSwipeNeeded
            guide.finishEvent.addListener(guideFinishedListener)
            startGuide(guide)
            return true
        }

        return false
    }

    /**
     * Called after the inspector guide finishes without being cancelled.
     */
    protected open fun showFallbackGuide() {
        if (LandscapeDiscoveryGuide.canShow()) {
            startGuide(LandscapeDiscoveryGuide(this))
        }
    }

    /**
     * Like isLocationGuideNeeded, returning true ends chooseFirstGuide's search with true.
     */
    protected abstract fun isFeatureGuideNeeded(): Boolean

    protected abstract fun showPromoGuide(): Boolean

    /**
     * Called after a swipe tutorial ends without being cancelled.
     */
    protected abstract fun onSwipeDone()

    protected abstract fun isLocationGuideNeeded(): Boolean

    /**
     * Reads currentGuide rather than the event data. When currentGuide is null it logs severe and
     * stops. Otherwise it finishes and clears the guide, and a non-cancelled end leads to
     * showFallbackGuide.
     */
    private val inspectorFinishedListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            data as TutorialGuide
            val g2 = currentGuide
            if (g2 == null) {
                severe("Inspector tutorial was interrupted")
                return
            }

            val cancelled = g2.cancelled
            g2.finish()
            currentGuide = null

            if (cancelled) return

            showFallbackGuide()
        }
    }

    /**
     * finish cancels a still-active guide, so its finish listeners see cancelled=true and chain
     * nothing.
     */
    fun dispose() {
        disposed = true
        currentGuide?.finish()
        currentGuide = null
    }

    /**
     * Ignores guides that are not current, so an old guide cannot clear its successor.
     */
    fun clearGuide(g: TutorialGuide) {
        if (currentGuide != g) return

        currentGuide = null
    }

    fun startFirstGuide() {
        // A second call throws rather than re-running the choice.
        if (firstGuideStarted) throw IllegalStateException("startFirstGuide() called for the second time")

        firstGuideStarted = true
        YoModel.ad.consentController

        // Flags are refreshed only for the free edition, before chooseFirstGuide reads
        // FeatureFlags.isActive.
        if (CoreModel.isFreeEdition()) FeatureFlags.refresh()
        chooseFirstGuide()
    }

    /**
     * Starts the passed in guide
     * or if another guide is already running - cancels it making it finish() immediately.
     */
    fun startGuide(guide: TutorialGuide) {
        d("GuideController", "startGuide: $guide")
        // The old guide is cancelled while it is still current, so its dismiss reaches clearGuide
        // with a match. Its finish listeners see cancelled and start nothing.
        if (currentGuide != null) {
            severe("startGuide(), currentGuide is not null, value=$currentGuide, cancelled")
            currentGuide?.cancel()
        }
        currentGuide = guide
        guide.start()
    }

    protected fun startInspectorGuide() {
        // A second start is reported rather than thrown, and no new guide is created.
        if (inspectorStarted) {
            ErrorReporter.report(IllegalStateException("Inspector tutorial was already started"))
            return
        }

        inspectorStarted = true

        val g: TutorialGuide = InspectorGuide(this)
        g.finishEvent.addListener(inspectorFinishedListener)
        startGuide(g)
    }

    /**
     * Starts the HUD guide right away, unless it is already the current guide.
     */
    fun showWelcomeGuide() {
        // Returns for any running GuideTask, whatever its index.
        if (currentGuide is GuideTask) return

        val home = GuideTask(this)
        home.index = 1
        home.autoLaunch = true
        startGuide(home)
    }

}
