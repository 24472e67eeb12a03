package callback

/** A callback that takes nothing. */
fun interface Callback2 : () -> Unit
