/*
 * Shows a promo card offering a store subscription and opens the store when the card is closed
 * through its button. onTimerLaunched builds and renders the card and keeps it in prompt.
 * onFinished then starts the card, so the card carries on after the guide ends.
 */
package app.guide

import android.text.SpannableStringBuilder
import app.navigation.MainFragment
import app.promo.PromoBase
import store.StoreLauncher
import tutorial.TimedGuide
import analytics.Analytics
import yo.core.options.AppOptions

/**
 * Show subscription offer for RuStore users.
 */
class RuStoreSubscriptionGuide(controller: AndroidGuideController) : TimedGuide(controller) {
    private var prompt: PromoBase? = null

    init {
        autoLaunch = true
    }

    override fun onTimerLaunched() {
        val mainFragment = (host as AndroidGuideController).getMainFragment()
        val promo = window.nativeUi.createPromo()
        promo.setSubtitle("Подписка на YoWindow в RuStore заработала")
        val hint = SpannableStringBuilder().also {
            it.append("Без рекламы. Без ограничений.")
        }
        promo.setHint(hint)
        promo.setStatusText("Подписаться")
        promo.setTag("all_landscapes_available")
        // The store opens when the card's button closes it, not when the card shows.
        promo.setOnDismissed {
            onOfferSeen(promo)
            openStore(mainFragment)
        }
        promo.render()
        prompt = promo
    }

    override fun onFinished() {
        prompt?.start()
    }

    /**
     * The analytics event and the offer-seen flag are recorded only when the card's cooldown is
     * over, while the store opens either way.
     */
    private fun onOfferSeen(promo: PromoBase) {
        if (promo.isCooldownOver()) {
            Analytics.logEvent(
                "ru_subscription_offer_seen",
                null
            )
            AppOptions.isSubscriptionOfferSeen = true
        }
    }

    private fun openStore(mainFragment: MainFragment) {
        // The fragment was captured when the card was built, so it must still be attached at
        // dismissal, or requireContext throws.
        val context = mainFragment.requireContext()
        mainFragment.startActivity(StoreLauncher.getStoreIntent(context, 0))
    }
}
