package yo.notification.rain

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric's runner, with the app's `sun.SunTimes` loaded into the sandbox as any app class is on a device:
 * Robolectric leaves every class of a `sun.` package (a JDK name) to the JVM's own loader, where the app's state
 * that SunTimes reads does not exist.
 */
class SunSandboxRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        val c = InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        return object : InstrumentationConfiguration(c.classNameTranslations, c.interceptedMethods, c.instrumentedPackages,
            c.instrumentedClasses, c.classesToNotAcquire, c.packagesToNotAcquire, c.classesToNotInstrument, c.packagesToNotInstrument,
            c.classesToNotInstrumentRegex) {
            override fun shouldAcquire(name: String) = name.startsWith("sun.SunTimes") || super.shouldAcquire(name)
        }
    }
}
