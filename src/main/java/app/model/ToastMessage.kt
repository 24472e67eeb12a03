package app.model

/**
 * A short message a view model asks its screen to toast; duration true means the long toast.
 */
class ToastMessage(@JvmField val text: String, @JvmField val duration: Boolean)
