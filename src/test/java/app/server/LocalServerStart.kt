package app.server

import android.view.View
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.core.options.AppPreferences
import yo.host.YoWindowApplication

/** The program's start against the local weather server of ServersStartTest, for the start tests of the jobs that use it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
abstract class LocalServerStart {
    companion object {
        @JvmStatic @BeforeClass
        fun startServer() = ServersStartTest.startServer()

        @JvmStatic @AfterClass
        fun stopServer() = ServersStartTest.stopServer()

        /** The start as a returning user (the location onboarding seen), up to the main screen. */
        @JvmStatic
        fun startTheMainScreen(): MainActivity {
            StartTest.prepare()
            ServersStartTest.connect()
            AppPreferences.setLocationOnboardingSeen(true)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StartTest.runUntil { main.findViewById<View>(R.id.main_content) != null }
            return main
        }
    }
}
