/*
 * Wraps an error message as an error-type list item with its button label.
 */
package app.stations

class ErrorItem(val buttonText: String, errorText: String) : SelectableItem(ItemType.TYPE_ERROR, title = errorText) {
}
