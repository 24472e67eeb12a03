package app.task2

/**
 * The names the Android window (AndroidWindow.createNativeUiProvider, DebugInfoProvider) uses for
 * the window's issue reporter: its device details and status marks are ErrorReporter's extra info
 * and extra summary.
 */
typealias DebugInfoBase = ErrorReporter

typealias NativeUiProvider = ErrorReporter
