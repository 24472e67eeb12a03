package app.weather.cards

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class InspectorPart {
    private var attached = false
    protected lateinit var inspector: MomentInspector

    /**
     * Order matters: inspector is set before create() and getView() read it, and the view is
     * parented before the first updateData().
     */
    fun attach(inspector: MomentInspector, parent: DisplayObjectContainer) {
        this.inspector = inspector
        attached = true
        create()
        parent.addChild(getView())
        updateData()
    }

    fun detach() {
        destroy()
        attached = false
        val view = getView()
        view.requireParent().removeChild(view)
    }

    abstract fun getView(): DisplayObject
    abstract fun create()
    abstract fun destroy()
    abstract fun updateData()
    open fun updateColors() {}

    fun isAttached(): Boolean {
        return attached
    }
}
