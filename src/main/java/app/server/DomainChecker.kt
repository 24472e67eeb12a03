/*
 * Decides when a request should probe a server domain, and rotates through the known domain ids
 * when a probe fails. domainForRequest starts a check by setting the shared isChecking flag and
 * this instance's pendingCheck. onCheckFinished ends the check: success records the domain as last
 * connected and drops the override, while an error while connected moves the override to the next
 * id. Because isChecking lives in the companion, only one check runs at a time across all
 * checkers, and a 60-second timer clears it if no finish arrives.
 */
package app.server

import app.http.transfer.TransferCheck
import app.http.transfer.TransferManager as TransferState
import i18n.Localizer
import app.location.LocationInfo as Location
import app.location.LocationRepository
import analytics.Analytics
import report.ErrorReporter
import app.store.CoreModel
import time.TimeUtils
import app.util.Clock
import rs.core.RsError
import yo.core.options.AppPreferences

class DomainChecker(private val name: String) :
    TransferCheck() {
    private var pendingCheck: Boolean = false

    override fun onCheckFinished(success: Boolean, error: RsError?) {
        Clock.mainThread().assertThread()
        // A finish reported to a checker that did not start a check is ignored, which leaves the
        // shared flag to the checker that owns it.
        if (this.pendingCheck) {
            this.pendingCheck = false
            applyChecking(false)
            // This is read before the override is cleared, so the id stored on success is the one
            // that was actually tried.
            val finishedDomain: String = ServerUrlConfig.domainOverride ?: ServerUrlConfig.activeDomainId
            if (success) {
                ServerUrlConfig.domainOverride = null
                AppPreferences.setLastConnectedRootDomainId(finishedDomain)
                AppPreferences.setLastConnectedRootDomainTimestamp(TimeUtils.now())
            } else if (error != null && TransferState.isConnected()) {
                ServerUrlConfig.domainOverride = pickNextDomain()
            }
        }
    }

    override fun domainForRequest(): String? {
        Clock.mainThread().assertThread()
        val core: CoreModel = CoreModel
        val location: Location = LocationRepository.requireById(checkNotNull(core.analytics.resolveId(core.analytics.selectedId)))

        if (ServerUrlConfig.isSecureConnection &&
            !core.isAlternativeStore() &&
            (
                    Localizer.isRussianLocale() ||
                            Localizer.isRussianLanguage() && ServerUrlConfig.isRussianAllowed ||
                            location.isFirstLocation()
                    )
        ) {
            // Another check is already in flight, so this request gets no domain and starts
            // nothing.
            if (isChecking) {
                return null
            }
            val domain: String? = ServerUrlConfig.domainOverride?.let { ServerUrlConfig.resolveDomain(it) }
            applyChecking(true)
            this.pendingCheck = true
            return domain
        }
        return null
    }

    // Moves on to the next domain id, wrapping around to the first one
    private fun pickNextDomain(): String {
        Analytics.logEvent("pick_next_domain")
        val current: String =
            ServerUrlConfig.domainOverride ?: ServerUrlConfig.activeDomainId
        var index: Int = ServerUrlConfig.domains.indexOf(current)
        if (index == -1) {
            ErrorReporter.logException(
                IllegalStateException("domain not found: $current, resolved=${ServerUrlConfig.activeDomainId}")
            )
        }
        // Example: "#default" at index 0 moves to "#russian". "#russian" at index 1 wraps to 0. An
        // unknown id gives -1, is reported, and then becomes 0.
        index++
        if (index > ServerUrlConfig.domains.size - 1) {
            index = 0
        }
        return ServerUrlConfig.domains[index]
    }

    companion object {
        private var isChecking: Boolean = false
        private var checkStartedAt: Long = 0

        /** The checker factory: each request owner creates its own named checker with [create]. */
        fun instance(): Companion = this

        fun create(name: String): DomainChecker = DomainChecker(name)

        // Clears a check that has not finished since it was started
        private fun onCheckTimeout(startedAt: Long) {
            // checkStartedAt is written only when a check is cleared, so a value older than this
            // check's start means nothing cleared it in time. A check started at 1000 and cleared
            // at 5000 leaves 5000, and this timeout then does nothing.
            if (checkStartedAt < startedAt) {
                ErrorReporter.log("Unexpectedly long checking, isChecking discarded")
                applyChecking(false)
            }
        }

        private fun applyChecking(value: Boolean) {
            // Setting the same value again does nothing, so a second start does not post an extra
            // timer.
            if (isChecking == value) {
                return
            }
            isChecking = value
            if (value) {
                val startedAt: Long = Clock.now()
                Clock.mainThread().postDelayed({ onCheckTimeout(startedAt) }, 60_000L)
            } else {
                checkStartedAt = Clock.now()
            }
        }
    }
}
