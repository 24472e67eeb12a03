package rs.lib.android

/** A native library that could not be loaded. */
class NativeLoadFailure(val libraryName: String, cause: Throwable) : RuntimeException("$libraryName not loaded", cause)
