package callback

/** A callback that is handed a value of type [T]. */
fun interface Callback1<T> : (T) -> Unit
