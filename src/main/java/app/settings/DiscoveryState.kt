package app.settings

/** The organizer's hint at its gallery and camera buttons: shown or not. */
class DiscoveryState(@JvmField var isVisible: Boolean)
