package viewmodel

/** The location search's request for the location permission; [callback] gets the answer. */
class PermissionDialogState(val callback: Any?)
