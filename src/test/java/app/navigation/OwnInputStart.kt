package app.navigation

import app.server.ServersStartTest
import java.io.File
import org.junit.BeforeClass

/**
 * The main screen against the sample and the locations of weatherserver/main-screen: Tokyo (its time zone in the app's
 * own form, "9:00") and Reykjavik (its file has no weather).
 */
abstract class OwnInputStart : MainScreenStart() {
    companion object {
        @JvmStatic @BeforeClass
        fun useOwnInput() {
            server.stop()
            val dir = input()
            File("src/test/resources/weatherserver/main-screen").listFiles()!!.forEach { it.copyTo(File(dir, it.name)) }
            server = ServersStartTest.start(dir)
        }
    }
}
