package man

import app.creature.CreatureContext
import man.script.Adult
import man.script.CreatureFactory
import man.script.Man

/**
 * Stand-in: the street's man factory. Which body, clothes and palette each kind of man gets is shown
 * nowhere, so every man it makes is a plain man of his kind (see [CreatureFactory]).
 * A kind number is kept on the man ([isKind]); a type name ("woman", "gentleman", "boy") picks the class.
 */
class ManFactory(private val creatureContext: CreatureContext) {

    fun create(kind: Int): Man {
        val man = Adult(creatureContext)
        man.kind = kind
        return man
    }

    fun create(type: String): Man = CreatureFactory.create(creatureContext, type) as Man

    /** A man of no special kind. */
    fun createPlain(): Man = Adult(creatureContext)

    fun dispose() {
    }

    companion object {
        @JvmStatic
        fun isKind(man: Man, kind: Int): Boolean = man.kind == kind
    }
}
