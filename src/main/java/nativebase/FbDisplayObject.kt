package nativebase

/** Base of the wrappers in alroRel.nativewrap: holds the native object that a wrapper reads. */
abstract class FbDisplayObject(protected val native: Any)
