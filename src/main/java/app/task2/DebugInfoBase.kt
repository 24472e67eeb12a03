package app.task2

/**
 * The window's debug details (device and status marks) that the debug screens show; each window
 * kind supplies its own.
 */
abstract class DebugInfoBase(val win: AppWindow) {
    abstract fun getDeviceDetails(): String

    abstract fun getStatusSuffix(): String
}

typealias NativeUiProvider = DebugInfoBase
