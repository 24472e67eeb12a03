package text

import app.actor.FontStyle

/**
 * Makes the text fields of the screens: a field in a font style, with no text yet.
 */
object LabelFactory {
    fun create(fontStyle: FontStyle): TextField {
        return TextField(fontStyle)
    }

    fun createLabel(fontStyle: FontStyle): TextField {
        return create(fontStyle)
    }

    fun createTextField(fontStyle: FontStyle): TextField {
        return create(fontStyle)
    }
}
