package app.util

import analytics.Analytics
import rs.core.event.BooleanProperty
import rs.core.severe

object AdsState {
    @JvmField
    var debugEnabled: Boolean = false
    @JvmField
    var testMode: Boolean = false
    var paused: Boolean = false
    var loaded: Boolean = false
    var lastShownTime: Long = 0L
        set(r) {
            field = r
        }
    @JvmField
    var bannerShown: Boolean = false
    var interstitialReady: Boolean = false
    var running: Boolean = false
    @JvmField
    var consentGiven: Boolean = false
    @JvmField
    var adPlaying: Boolean = false
    var rewardGranted: Boolean = false
    var videoLoaded: Boolean = false
    var adsPaused: Boolean = false
    var purchased: Boolean = false
    /** The compact layout that the UI scheme keeps tablets' backgrounds lighter outside of; nothing sets it. */
    var compactMode: Boolean = false
    var timeScale : Float = 1F
    /**
     * Divides every flight timer in MigratoryBirdsPart; zero would make those divisions infinite.
     */
    var speedFactor: Float = 1F
        set(f) {
            field = f
        }
    var lastAdType : Int = -1
    var pendingAdType : Int = -1
    var currentAdType : Int = -1
    var adState = BooleanProperty(false)
        private set
    /**
     * Read by launch; a true value stops the flight timer and immediate flock from being set up.
     */
    val adStateView: BooleanProperty<Boolean> = BooleanProperty(false)

    // the name StorksPart reads it by
    @JvmName("requireAdStateView")
    fun getAdStateView(): BooleanProperty<Boolean> = adStateView
    var logTag: String = "rs.ads"
    /** Lays the landscape screen out square (height = width); nothing in the app sets it. */
    var squareLayout = false
    /** Keeps blinking lights (the planes' top lights) still; nothing in the app sets it. */
    var blinkingDisabled = false


    @JvmStatic
    fun analyticsAssert2(action: String) {
        analyticsAssertWithLabel(action, null)
    }

    @JvmStatic
    fun analyticsAssertWithLabel(action: String, label: String?) {
        // label2 is the null-safe form sent to Analytics; the log line uses the raw label and may
        // print "null".
        val label2 = label ?: ""
        severe("analyticsAssert(), action=" + action + ", label...\n" + label)

        val params = HashMap<String, String>()
        params.put("action", action)
        params.put("label", label2)
        // Every assert is logged locally at severe level and also sent as one "mpassert" analytics
        // event.
        Analytics.logEvent("mpassert", params)
    }
}
