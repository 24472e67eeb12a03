package callback

/** A callback that is handed one value. */
fun interface Callback : (Any?) -> Unit
