/*
 * Mutable view state for the season row: two flags and a label.
 */
package app.location.properties

class SeasonState {
    var seasonal = false
    var selected = false
    var label: String = ""
}
