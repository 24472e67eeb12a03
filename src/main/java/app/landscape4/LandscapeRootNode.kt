/*
 * Screen that owns a container named root, added to the landscape view; attach and detach set the
 * flags and pass on to the child screens.
 */
package app.landscape4

import rs.lib.mp.pixi.DisplayObjectContainer

class LandscapeRootNode (landscape: LandscapeView2) : BaseScreen() {

    init {
        this.landscape = landscape
        val d = DisplayObjectContainer()
        landscape.addChild(d)
        d.name = "root"
        this.displayObject = d
    }

    @Override
    override fun attach() {
        started = true
        attached = true
        attachChildren()
    }

    @Override
    override fun detach() {
        started = false
        attached = false
        detachChildren()
    }

    override fun dispose() {
        // Each child's dispose must take it out of children, otherwise this loop keeps disposing
        // the same first child forever.
        while (children.size != 0) {
            children.get(0).dispose()
        }
        children = ArrayList()
    }
}
