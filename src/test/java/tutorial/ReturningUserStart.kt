package tutorial

import app.background.AppHost
import app.navigation.MainScreenStart
import app.server.ServersStartTest
import java.io.File
import org.junit.BeforeClass
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.notification.StartInput

/**
 * The main screen against the input of home Tokyo (weatherserver/tv), for the guide chain's later guides: [returning]
 * gives the saved state of a returning user, its home Tokyo fixed, the time swipe learned, the HUD's hint and the
 * inspector's guide seen.
 */
abstract class ReturningUserStart : MainScreenStart() {
    companion object {
        @JvmStatic @BeforeClass
        fun useTokyo() {
            server.stop()
            server = ServersStartTest.start(File("src/test/resources/weatherserver/tv"))
        }

        fun returning() {
            AppOptions.setTimeSwipeLearned(true)
            AppOptions.markFeatureSeen("hudHint")
            AppOptions.setTutorialInspectorTouchDone(true)
            AppHost.whenReady {
                StartInput.location("""{"id":"gn:1850147","name":"Tokyo","path":"1861060/1850144/1850147","latitude":"35.69","longitude":"139.69","e_time_zone":"9:00"}""")
                YoModel.locationManager.changeFixedHomeId("gn:1850147")
            }
        }
    }
}
