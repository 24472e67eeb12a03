package yo.lib.mp.model.landscape.ui

/**
 * An action a landscape offers, named in its manifest's "actions": "@name" is a paid action,
 * "#name" a test action; the id is the name without the mark.
 */
class LandscapeAction(val name: String) {
    val isPaid: Boolean = name.startsWith("@")
    /** A "#" name marks an action for development (shown only in rd mode); its id drops the mark as a paid one's does. */
    val isDevelopment: Boolean = name.startsWith("#")
    val id: String = if (name.startsWith("@") || name.startsWith("#")) name.substring(1) else name

    /** The landscape info's attribute that holds when this action was unlocked. */
    val unlockedTimestampKey: String
        get() = "action_${id}_unlocked"

    override fun toString(): String = name
}
