package platform

import java.lang.reflect.Modifier

/**
 * Checks that the receiver's callbacks are all assigned before any of its public methods runs.
 * Kotlin gives a lateinit property's field the property's own visibility (other properties keep
 * private fields), so each non-private field that is still null is an unassigned lateinit: it
 * throws as reading the property would.
 */
fun Any.checkInitialized() {
    for (field in javaClass.declaredFields) {
        val modifiers = field.modifiers
        if (Modifier.isPrivate(modifiers) || Modifier.isStatic(modifiers) || field.isSynthetic) continue
        if (field.get(this) == null) {
            throw UninitializedPropertyAccessException("lateinit property ${field.name} has not been initialized")
        }
    }
}
