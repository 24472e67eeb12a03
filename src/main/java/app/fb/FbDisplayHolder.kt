package app.fb

import fb.FbChildData

/** The display tree node a display object was built from, kept as the object's data. */
class FbDisplayHolder(private val node: FbChildData) {
    fun rootNode(): FbChildData = node

    /** Frees nothing: the node is the sprite tree's (ArmatureSlot calls it as its display goes). */
    fun dispose() {}

    /** The first node of the subtree, depth first, with the given name. */
    fun findNode(name: String): FbChildData? = find(node, name)

    private fun find(parent: FbChildData, name: String): FbChildData? {
        for (i in 0 until parent.childCount()) {
            val child = parent.getChild(i)
            if (child.name() == name) return child
            find(child, name)?.let { return it }
        }
        return null
    }
}
