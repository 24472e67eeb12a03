/*
 * Maps skin names to initializers that style a control when it first initializes, with optional
 * overrides keyed by the control's own name. A subclass assigns the font styles and registers
 * initializers. applyInitializer then looks up the control's skinName, uses the entry for its name
 * if there is one, and otherwise uses the skin-wide initializer.
 */
package app.ui.control

import app.actor.FontStyle

abstract class ControlSkinRegistry {
    /**
     * These lateinit styles must be assigned by the subclass before they are read; reading one
     * that was never assigned throws.
     */
    lateinit var smallFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle

    fun getMediumStyle(): FontStyle = mediumFontStyle
    lateinit var largeFontStyle: FontStyle
    lateinit var ampmFontStyle: FontStyle
    lateinit var smallTimeFontStyle: FontStyle
    lateinit var hugeFontStyle: FontStyle
    private val handlers: HashMap<String, HandlerEntry> = HashMap()

    abstract class Initializer {
        abstract fun initControl(control: RsControl)
    }

    /**
     * Registering again for the same class and control name, or for the same class with no name,
     * replaces the earlier initializer.
     */
    fun addInitializer(handler: Initializer, className: String, controlName: String? = null) {
        var entry = handlers[className]
        if (entry == null) {
            entry = HandlerEntry()
            handlers[className] = entry
        }
        if (controlName != null) {
            var map = entry.handlerMap
            if (map == null) {
                map = HashMap()
                entry.handlerMap = map
            }
            map[controlName] = handler
        } else {
            entry.initializer = handler
        }
    }

    protected abstract fun buildSkins()

    /**
     * Drops every registration and then calls buildSkins, so the subclass rebuilds from an empty
     * map.
     */
    fun clearHandlers() {
        handlers.clear()
        buildSkins()
    }

    /**
     * Nothing runs when skinName is null or the skin is unregistered. A name with no matching
     * override falls back to the entry's default initializer.
     */
    fun applyInitializer(c: RsControl) {
        val skinName = c.skinName
        if (skinName != null) {
            val entry = handlers[skinName]
            var initializer: Initializer? = null
            if (entry != null) {
                val name = c.name
                if (name != null) {
                    val map = entry.handlerMap
                    if (map != null) {
                        initializer = map[name]
                    }
                }
                if (initializer == null) {
                    initializer = entry.initializer
                }
            }
            if (initializer != null) {
                initializer.initControl(c)
            }
        }
    }

    private class HandlerEntry {
        var initializer: Initializer? = null
        var handlerMap: HashMap<String, Initializer>? = null
    }
}
