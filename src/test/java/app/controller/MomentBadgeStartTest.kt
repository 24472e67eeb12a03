package app.controller

import app.navigation.MainScreenStart
import app.server.ServersStartTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import rs.lib.mp.pixi.TextureSprite
import time.TimeUtils
import yo.activity.StartTest

/**
 * The holiday badge (MomentBadge), shown from 7 days before 24 December: at Tokyo (home) on 20 December the main
 * screen's GL thread draws on, the badge on the stage with its icon, the UI atlas's "holy".
 */
class MomentBadgeStartTest : MainScreenStart() {
    companion object {
        @JvmStatic @BeforeClass
        fun useTokyo() {
            server.stop()
            server = ServersStartTest.start(File("src/test/resources/weatherserver/tv"))
        }
    }

    @Test
    fun theBadgeIsDrawn() {
        // 12:00 on 20 December at Tokyo (+9)
        val main = fragment(startMainScreen { TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-20T03:00:00Z")) })
        val badge = { StartTest.all(main.win.glView.screen).filterIsInstance<MomentBadge>().singleOrNull { it.isWorldVisible } }
        StartTest.runUntil { runCatching { onGl(main) { badge() } != null }.getOrDefault(false) }
        Thread.sleep(1000)
        // after some frames the thread answers: the badge's icon is on the stage with its region
        val drawn = onGl(main) { badge()?.let { StartTest.all(it).filterIsInstance<TextureSprite>().first() }?.let { it.isWorldVisible && runCatching { it.getTextureRegion() }.isSuccess } }
        assertEquals(true, drawn)
    }
}

/** The holiday badge comes when the day shown moves into the week before 24 December, at Tokyo (home). */
class MomentBadgeComingStartTest : MainScreenStart() {
    companion object {
        @JvmStatic @BeforeClass
        fun useTokyo() = MomentBadgeStartTest.useTokyo()
    }

    @Test
    fun theBadgeComesWhenTheDayMovesIntoTheWeek() {
        // 12:00 on 14 December at Tokyo: no badge; then the day is moved on 6 days, to 20 December
        val main = fragment(startMainScreen { TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-14T03:00:00Z")) })
        val badge = { StartTest.all(main.win.glView.screen).filterIsInstance<MomentBadge>().singleOrNull { it.isWorldVisible } }
        StartTest.runUntil { runCatching { onGl(main) { main.win.glView.screen.eventBox.isWorldVisible } }.getOrDefault(false) }
        onGl(main) { main.win.glView.screen.view.momentSession.session.moment.let { it.setDay(it.getLocalTime() + 6 * TimeUtils.DAY) } }
        StartTest.runUntil { runCatching { onGl(main) { badge() } != null }.getOrDefault(false) }
        assertEquals(true, onGl(main) { badge() != null })
    }
}
