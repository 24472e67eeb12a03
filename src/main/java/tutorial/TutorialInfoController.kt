package tutorial

/**
 * What the inspector guide runs (AppWindow.getInfoController()): the inspector touch tutorial.
 * Its load starts the tutorial; the load finishes when the user has tapped the inspector folder.
 */
typealias TutorialInfoController = TutorialInspectorTouchController

val TutorialInspectorTouchController.onLoadFinish get() = getEventDispatcher()

fun TutorialInspectorTouchController.load() = start()
