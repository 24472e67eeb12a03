package app.controller

import app.geometry3.HorizontalLayout
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.LayoutContainer
import theme.attributes.HostView

/**
 * The event box at the bottom of the landscape screen: a row of the event badges (the egg hunt's
 * and the holiday countdown). A badge sits in the row while it says it is visible; start() starts
 * the badges, and the box disposes them with itself.
 */
class EventBox(view: HostView) : LayoutContainer(HorizontalLayout()) {
    private val badges = listOf<ControllerBase>(EggHuntBadge(view), MomentBadge(view))

    private val visibilityListener = ChangeListener<BadgeEvent> { event ->
        placeBadge(event.getBadge())
    }

    init {
        name = "eventBox"
        for (badge in badges) {
            badge.onVisibilityChange.add(visibilityListener)
        }
    }

    fun start() {
        for (badge in badges) {
            badge.start()
            placeBadge(badge)
        }
    }

    private fun placeBadge(badge: ControllerBase) {
        // Badges keep their order in the row whichever becomes visible first.
        var index = 0
        for (other in badges) {
            if (other === badge) break
            if (other.parent === this) index++
        }
        DisplayUtil.nestChild(this, badge, badge.isBadgeVisible(), index)
    }

    override fun doBeforeChildrenDispose() {
        super.doBeforeChildrenDispose()
        for (badge in badges) {
            badge.onVisibilityChange.remove(visibilityListener)
            // A hidden badge is not a child, so the box's own dispose does not reach it.
            if (badge.parent == null) badge.dispose()
        }
    }
}
