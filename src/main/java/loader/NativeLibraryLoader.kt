package loader

import android.content.Context
import java.io.File
import report.ErrorReporter

/**
 * Second try at a native library the system loader missed: the copy in the app's native library
 * folder. When that fails too, [failure] is reported.
 */
object NativeLibraryLoader {
    fun load(context: Context, name: String, failure: Throwable): Boolean {
        return try {
            System.load(File(context.applicationInfo.nativeLibraryDir, System.mapLibraryName(name)).path)
            true
        } catch (e: UnsatisfiedLinkError) {
            ErrorReporter.report(failure)
            false
        }
    }
}
