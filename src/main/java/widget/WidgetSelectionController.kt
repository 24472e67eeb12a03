package widget

/**
 * The selection that the home-screen widgets follow, made by the host once loaded. AppHost calls
 * no member of it; the widget files that read it are still pending.
 */
class WidgetSelectionController
