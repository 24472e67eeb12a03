/*
 * Builds display objects from a tree of FbChildData nodes, all of which cut their images from one
 * shared texture. The constructor indexes by name every node below the root whose visible() text
 * parses as true. Key lookups then build fresh objects from that index on each call, while getRoot
 * builds the whole tree once and caches it. Images and movie clips become TextureSprite and
 * MovieClip, any other type becomes a DisplayObjectContainer, and region coordinates are
 * multiplied by texture.scale. Objects that carry FbDisplayHolder data can later take children by
 * key, and insertChild places those children in node order; dispose empties the index and disposes
 * the texture.
 */
package rs.lib.mp.pixi

import fb.FbChildData
import app.fb.FbDisplayHolder
import fb.FbRegion
import report.ErrorReporter
import rs.core.severe

class SpriteTree(texture: Texture, dobTree: FbChildData) {
    private val dobTree: FbChildData
    private var root: DisplayObjectContainer?
    private var disposed = false
    /**
     * Only indexNode fills this map, and no key is null, because indexNode requires a name for
     * each node it stores.
     */
    private val dobsByName: HashMap<String, FbChildData> = HashMap()
    var texture: Texture
        private set
    private var scale = 1.0f

    init {
        // Only the root's descendants are indexed; the root node itself is not.
        val n = dobTree.childCount()
        var i = 0
        while (i < n) {

            indexNode(checkNotNull(dobTree.getChild(i)))
            i++
        }
        root = null
        this.dobTree = dobTree

        this.texture = texture
    }

    private fun buildImage(node: FbChildData): TextureSprite {
        // A missing region throws IllegalArgumentException, and a missing x or y throws
        // IllegalStateException. Pivot and alpha are applied only when they are present and not
        // NaN.
        val region = node.region()
        if (region == null) {
            throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        }
        val textureRegion = buildTexture(region)
        val sprite = TextureSprite(textureRegion)
        sprite.name = null
        if (node.name() != null) {
            sprite.name = node.name()
        }
        val sx = node.x() ?: throw IllegalStateException("Required value was null.")
        val sy = node.y() ?: throw IllegalStateException("Required value was null.")
        sprite.x = sx.toFloat()
        sprite.y = sy.toFloat()
        node.pivotX()?.let { value -> value.toFloat().takeIf { !it.isNaN() }?.let { sprite.pivotX = it } }
        node.pivotY()?.let { value -> value.toFloat().takeIf { !it.isNaN() }?.let { sprite.pivotY = it } }
        node.alpha()?.let { value -> value.toFloat().takeIf { !it.isNaN() }?.let { sprite.alpha = it } }
        return sprite
    }

    private fun buildMovieClip(node: FbChildData): MovieClip {
        // The frames come from buildTexturesForNode, which returns a list for any non-null node,
        // so requireNotNull does not fail here.
        val movieClip = MovieClip(requireNotNull(buildTexturesForNode(node)).toTypedArray())
        movieClip.name = node.name()
        val sx = node.x() ?: throw IllegalStateException("Required value was null.")
        val sy = node.y() ?: throw IllegalStateException("Required value was null.")
        movieClip.x = sx.toFloat()
        movieClip.y = sy.toFloat()
        node.pivotX()?.let { value -> value.toFloat().takeIf { !it.isNaN() }?.let { movieClip.pivotX = it } }
        node.pivotY()?.let { value -> value.toFloat().takeIf { !it.isNaN() }?.let { movieClip.pivotY = it } }
        node.alpha()?.let { value -> value.toFloat().takeIf { !it.isNaN() }?.let { movieClip.alpha = it } }
        return movieClip
    }

    private fun buildTexturesForNode(node: FbChildData?): ArrayList<TextureRegion>? {
        if (node == null) {
            severe("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val list = ArrayList<TextureRegion>()
        val regionCount = node.regionCount()
        // With several regions, each one becomes a frame, in order; with none, the single region()
        // is required. For example, a region at x 10 with texture.scale 2 lands at x 20.
        if (regionCount != 0) {
            for (i in 0 until regionCount) {
                val region = node.getRegion(i)
                val x = region.x().toFloat() * texture.scale
                val y = region.y().toFloat() * texture.scale
                val w = region.width().toFloat() * texture.scale
                val h = region.height().toFloat() * texture.scale
                list.add(TextureRegion(texture, Rectangle(x, y, w, h)))
            }
        } else {
            val region = checkNotNull(node.region())
            val x = region.x().toFloat() * texture.scale
            val y = region.y().toFloat() * texture.scale
            val w = region.width().toFloat() * texture.scale
            val h = region.height().toFloat() * texture.scale
            list.add(TextureRegion(texture, Rectangle(x, y, w, h)))
        }
        return list
    }

    private fun buildTexture(region: FbRegion): TextureRegion {
        val x = region.x().toFloat() * texture.scale
        val y = region.y().toFloat() * texture.scale
        val w = region.width().toFloat() * texture.scale
        val h = region.height().toFloat() * texture.scale
        return TextureRegion(texture, Rectangle(x, y, w, h))
    }

    private fun indexNode(node: FbChildData) {
        val childCount = node.childCount()
        for (i in 0 until childCount) {
            indexNode(node.getChild(i))
        }
        val indexed: Boolean
        // Boolean.parseBoolean ignores case, so "TRUE" is indexed while "false", "1" or any other
        // text is not, and a missing value also skips the node. Children are indexed first, so on
        // a name clash a parent replaces its descendant and a later sibling replaces an earlier
        // one.
        val flag = node.visible()
        indexed = if (flag != null) {
            java.lang.Boolean.parseBoolean(flag)
        } else {
            false
        }
        if (!indexed) return
        val name = checkNotNull(node.name())
        dobsByName[name] = node
    }

    fun buildTree(fbDob: FbChildData): DisplayObject {
        val obj = createSingleDisplayObject(fbDob)
        // Only containers get children; an image or a movie clip is returned as it is.
        val container: DisplayObjectContainer = obj as? DisplayObjectContainer ?: return obj
        if (fbDob.childCount() > 0) {
            val n = fbDob.childCount()
            for (i in 0 until n) {
                val child = fbDob.getChild(i)
                // Any child with a visible() value is left out of its parent and is built only
                // through a key lookup. This includes every child that indexNode could store.
                if (child.visible() != null) continue
                val childObj = buildTree(child)
                container.addChild(childObj)
            }
        }
        return obj
    }

    /**
     * A missing key throws IllegalStateException, after createDisplayObject has logged it.
     */
    fun getDisplayObject(key: String): DisplayObject {
        val child = createDisplayObject(key)
        return checkNotNull(child)
    }

    fun createDisplayObject(key: String): DisplayObject? {
        val node = dobsByName[key]
        // Logs the key and the disposed flag before reporting, because after dispose every key
        // misses.
        if (node == null) {
            val reporter: ErrorReporter = ErrorReporter.log
            reporter.warn("key", key)
            reporter.debug("SpriteTree.isDisposed", disposed)
            reporter.error(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        return buildTree(node)
    }

    fun createSingleDisplayObject(fbDob: FbChildData): DisplayObject {
        when (fbDob.type()) {
            "image" -> {
                return buildImage(fbDob)
            }

            "movieClip" -> {
                return buildMovieClip(fbDob)
            }
        }
        // Any type other than "image" or "movieClip" becomes a container. Only containers read
        // rotation, and y is required only when x is present.
        val obj = DisplayObjectContainer()
        obj.name = null
        if (fbDob.name() != null) {
            obj.name = fbDob.name()
        }
        val sx = fbDob.x()
        if (sx != null) {
            obj.x = sx.toFloat()
            val sy = fbDob.y() ?: throw IllegalStateException("Required value was null.")
            obj.y = sy.toFloat()
        }
        fbDob.pivotX()?.let { value ->
            value.toFloat().takeIf { !it.isNaN() }?.let { obj.pivotX = it }
        }
        fbDob.pivotY()?.let { value ->
            value.toFloat().takeIf { !it.isNaN() }?.let { obj.pivotY = it }
        }
        fbDob.rotation()?.let { value ->
            value.toFloat().takeIf { !it.isNaN() }?.let { obj.rotation = it }
        }
        fbDob.alpha()?.let { value ->
            value.toFloat().takeIf { !it.isNaN() }?.let { obj.alpha = it }
        }
        return obj
    }

    /**
     * Builds the node alone, without its children, and attaches the node so that addChildFromKey
     * can fill it later.
     */
    fun createDisplayObjectWithData(s: String?): DisplayObject? {
        val node = findDob(s) ?: return null
        val obj = createSingleDisplayObject(node)
        obj.data = FbDisplayHolder(node)
        return obj
    }

    /**
     * Unlike createDisplayObject, this builds no children, attaches no data and returns null
     * without logging.
     */
    fun findDisplayObject(key: String): DisplayObject? {
        val node = dobsByName[key] ?: return null
        return createSingleDisplayObject(node)
    }

    fun requireTexture(key: String): TextureRegion {
        return checkNotNull(findTexture(key))
    }

    fun findTexture(key: String): TextureRegion? {
        // Returns null for an unknown key, but a known node without a region throws
        // IllegalArgumentException.
        val node = dobsByName[key] ?: return null
        val region = node.region()
        if (region == null) {
            throw IllegalArgumentException("SpriteTreeLoadTask.buildTextureForKeyOrNull(), \"region\" node missing, skipped")
        }
        return buildTexture(region)
    }

    fun requireTextures(key: String): Array<TextureRegion> {
        return checkNotNull(findTextures(key))
    }

    fun findTextures(key: String): Array<TextureRegion>? {
        val node = dobsByName[key]
        if (node == null) {
            severe("SpriteTree.buildTexturesForKey(), node not found, key=" + key)
            return null
        }
        val list = buildTexturesForNode(node)
        if (list != null) {
            return list.toTypedArray<TextureRegion>()
        }
        return null
    }

    fun dispose() {
        disposed = true
        dobsByName.clear()
        // Clearing root lets a later getRoot rebuild the tree from dobTree, which dispose keeps.
        root = null
        texture.dispose()
    }

    fun findDob(s: String?): FbChildData? {
        return dobsByName[s]
    }

    fun getRoot(): DisplayObjectContainer? {
        val container: DisplayObjectContainer
        if (root == null) {
            // The cast throws ClassCastException when the root node is of type "image" or
            // "movieClip".
            val displayObject = buildTree(dobTree)
            container = displayObject as DisplayObjectContainer
            root = container
        }
        return root
    }

    fun addChildFromKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val data = parent.data
        if (data !is FbDisplayHolder) {
            throw IllegalArgumentException("parent doesn't have fbDob")
        }
        // Returns null when the parent's node has no match; otherwise the whole subtree is built
        // and placed in node order.
        val node = data.findNode(key) ?: return null
        val child = buildTree(node)
        insertChild(parent, child)
        return child
    }

    fun addChildFromKeyWithData(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val data = parent.data
        if (data !is FbDisplayHolder) {
            throw IllegalArgumentException("parent doesn't have fbDob")
        }
        val node = data.findNode(key) ?: return null
        // Only the node itself is built, with its data attached, so its own children can be added
        // later by key.
        val child = createSingleDisplayObject(node)
        child.data = FbDisplayHolder(node)
        insertChild(parent, child)
        return child
    }

    companion object {
        // Walks the parent's children and the node's children in step; the node index is not reset per child.
        private fun insertChildAt(parent: DisplayObjectContainer, node: FbChildData, newChild: DisplayObject) {
            val childCount = node.childCount()
            val childrenSize = parent.children.size
            var index = -1
            var j = 0
            var i = 0

            // Example: the parent has children A and C, the node has children A, B and C, and the
            // new child is B. At A, the node scan stops on A. At C, the scan moves past A to B,
            // which sets index to 1, so B lands between A and C.
            while (i < childrenSize) {
                val childAt = parent.getChildAt(i)
                val container = childAt
                while (j < childCount) {
                    val nodeChild = node.getChild(j)
                    if (nodeChild.name() == container.name) {
                        break
                    }
                    if (nodeChild.name() == newChild.name) {
                        index = i
                        break
                    }
                    j++
                }
                if (index != -1) {
                    break
                }
                ++i
            }
            parent.addChildAt(newChild, index)
        }

        fun insertChild(parent: DisplayObjectContainer, newChild: DisplayObject) {
            val data = parent.data
            if (data !is FbDisplayHolder) {
                throw IllegalArgumentException("parent doesn't have fbDob")
            }
            // The order comes from the parent's root node, not from the new child's own node.
            insertChildAt(parent, data.rootNode(), newChild)
        }
    }

    /** The tree's texture, whose extra the season book copies to the landscape (`getInfo().getBounds()`). */
    fun getInfo(): Texture = texture
}

