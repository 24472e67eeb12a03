package app.weather.cards

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

typealias SourceStatus = InspectorPart

abstract class InspectorPart {
    private var attached = false
    protected lateinit var inspector: MomentInspector

    /**
     * Order matters: inspector is set before onAttach() and getView() read it, and the view is
     * parented before the first update().
     */
    fun attach(inspector: MomentInspector, parent: DisplayObjectContainer) {
        this.inspector = inspector
        attached = true
        onAttach()
        parent.addChild(getView())
        update()
    }

    fun dispose() {
        onDetach()
        attached = false
        val view = getView()
        view.requireParent().removeChild(view)
    }

    abstract fun getView(): DisplayObject
    abstract fun onAttach()
    abstract fun onDetach()
    abstract fun update()
    open fun onColorsChanged() {}

    fun isAttached(): Boolean {
        return attached
    }
}
