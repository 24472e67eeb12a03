package appcore

/** The widget setup's background-location prompt is the location wizard's dialog. */
typealias PermissionDialog = app.background.LocationWizard
