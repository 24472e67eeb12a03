package app.state

/** The loading screens' name for [loading.LoadState]: idle (DEFAULT), loading, success, error. */
typealias LoadingState = loading.LoadState
