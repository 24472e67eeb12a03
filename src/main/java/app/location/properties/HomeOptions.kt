package app.location.properties

/**
 * What the location properties menu offers: visible shows the menu's rename item, makeHomeVisible
 * the "Set as Home" item (only for a location that is not home yet).
 */
class HomeOptions {
    var visible: Boolean = false
    var makeHomeVisible: Boolean = false
}
