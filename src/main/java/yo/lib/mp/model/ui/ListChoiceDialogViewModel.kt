package yo.lib.mp.model.ui

import rs.core.event.BooleanProperty
import rs.lib.mp.ui.ChoiceItem

/**
 * Model of a single-choice dialog: its title, its rows and the id of the chosen row (null: none).
 */
abstract class ListChoiceDialogViewModel {
    val selectedId = BooleanProperty<String?>(null)

    abstract fun getItems(): List<ChoiceItem>

    abstract fun getTitle(): String
}
