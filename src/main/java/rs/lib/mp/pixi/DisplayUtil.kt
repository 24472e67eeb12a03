/*
 * Static helpers over a display-object tree: finding children by slash-separated name paths,
 * deep-copying clips, sprites and containers, and reading or setting sizes on Sizable objects.
 * They also nest or unnest a child, push a colour transform down to sprites, truncate text to a
 * width, and print an indented dump of a subtree. Most walks recurse through
 * DisplayObjectContainer children. getWorldPosition and getBoundsRect share clampToSize, which
 * folds the largest width and height in the visible subtree into a Vec2. Nothing is kept between
 * calls.
 */
package rs.lib.mp.pixi

import app.geometry.Vec2
import app.track.UiBox
import app.ui.control.RsControl
import rs.core.severe
import rs.lib.mp.gl.actor.PhysicsActor
import report.ErrorReporter
import config.FeatureFlags
import text.TextField

object DisplayUtil {
    /**
     * Resolves one segment per call: the text before the first slash names a direct child, and the
     * rest is resolved recursively from that child. Example: "a/b/c" looks up child "a", then
     * calls itself with "b/c" on it. It returns null as soon as a node is not a container or a
     * name is missing. A path with no slash returns the direct child.
     */
    fun findByPath(dob: DisplayObject?, path: String): DisplayObject? {
        val container = dob as? DisplayObjectContainer ?: return null
        var rest = path
        var remainder: String? = null
        var index = path.indexOf("/")
        if (index != -1) {
            rest = path.substring(0, index)
            index += "/".length
            remainder = path.substring(index)
        }
        val child = container.getChildByNameOrNull(rest)
        return if (remainder == null) child else findByPath(child, remainder)
    }

    /**
     * checkNotNull throws IllegalStateException when the path does not resolve, or when it
     * resolves to something other than a TextureSprite.
     */
    fun requireBitmap(parent: DisplayObject, path: String): TextureSprite {
        return checkNotNull(findBitmapByPath(parent, path))
    }

    fun findBitmapByPath(parent: DisplayObject, path: String): TextureSprite? {
        return findByPath(parent, path) as? TextureSprite
    }

    /**
     * Takes the largest width and height in the visible subtree (see getWorldPosition) and raises
     * each to at least 30 times the feature scale. It then centres a rectangle of that size on
     * half the measured extents. Example: scale 1 and a subtree measuring 20 by 100 gives width 30
     * and height 100, at x = 10 - 15 = -5 and y = 50 - 50 = 0.
     */
    fun getBoundsRect(dob: DisplayObject): Rectangle {
        val pos = Vec2()
        getWorldPosition(dob, pos)
        val width = pos.components[0].coerceAtLeast(FeatureFlags.getScale() * 30.0f)
        val height = pos.components[1].coerceAtLeast(FeatureFlags.getScale() * 30.0f)
        return Rectangle(pos.components[0] / 2.0f - width / 2.0f, pos.components[1] / 2.0f - height / 2.0f, width, height)
    }

    /**
     * Builds a new object of the same kind and copies the name, position and pivot. Sprites also
     * keep their size and reuse the source's textureRegion, and clips are rebuilt from the same
     * symbol. Containers clone their children recursively, in order. Scale, rotation, alpha and
     * visibility are not copied. Any other type throws IllegalStateException.
     */
    fun cloneDisplayObject(dob: DisplayObject): DisplayObject {
        return when (dob) {
            is MovieClip -> {
                val clip = MovieClip(dob.symbol)
                clip.name = dob.name
                clip.x = dob.x
                clip.y = dob.y
                clip.pivotX = dob.pivotX
                clip.pivotY = dob.pivotY
                clip
            }

            is TextureSprite -> {
                val sprite = TextureSprite(dob.textureRegion)
                sprite.name = dob.name
                sprite.x = dob.x
                sprite.y = dob.y
                sprite.setSize(dob.width, dob.height)
                sprite.pivotX = dob.pivotX
                sprite.pivotY = dob.pivotY
                sprite
            }

            is DisplayObjectContainer -> {
                val container = DisplayObjectContainer()
                container.name = dob.name
                container.x = dob.x
                container.y = dob.y
                container.pivotX = dob.pivotX
                container.pivotY = dob.pivotY
                for (child in dob.children) {
                    container.addChild(cloneDisplayObject(child))
                }
                container
            }

            else -> error("DisplayUtil.clone() unexpected dob type")
        }
    }

    /** Puts the finger on the stage or takes it off (the promo scenes' hint). */
    @JvmStatic
    fun nestFinger(stage: DisplayObjectContainer?, finger: DisplayObject?, nest: Boolean) = nestChild(stage, finger, nest)

    /**
     * Adds dob to dobc when nest is true and removes it when nest is false. A null dob is ignored,
     * and a null parent is logged and ignored. Nothing happens when the requested state already
     * holds, judged only by whether dob has any parent: a dob owned by another container is
     * neither moved nor removed. A place of -1 appends; any other value inserts at that index.
     */
    @JvmStatic
    fun nestChild(dobc: DisplayObjectContainer?, dob: DisplayObject?, nest: Boolean, place: Int = -1) {
        if (dob == null) {
            return
        }
        if (dobc == null) {
            severe("UiUtil.nest(), parent is null")
            return
        }
        if (nest == (dob.parent != null)) {
            return
        }
        if (nest) {
            if (place == -1) {
                dobc.addChild(dob)
            } else {
                dobc.addChildAt(dob, place)
            }
        } else {
            dobc.removeChild(dob)
        }
    }

    /**
     * Writes into outPoint, starting from zero, the largest width and the largest height found on
     * dob or any visible descendant; no positions are added up. Example: a Sizable 40x10 container
     * holding a visible 25x60 sprite yields (40, 60).
     */
    @JvmStatic
    fun getWorldPosition(dob: DisplayObject, outPoint: Vec2) {
        outPoint.components[0] = 0.0f
        outPoint.components[1] = 0.0f
        clampToSize(dob, outPoint)
    }

    /**
     * Objects that are not Sizable report 0 here and in widthOf, and the setters below leave them
     * unchanged.
     */
    fun heightOf(dob: DisplayObject): Float {
        return when (dob) {
            is Sizable -> dob.height
            else -> 0.0f
        }
    }

    fun setHeightOf(dob: DisplayObject, h: Float) {
        if (dob is Sizable) {
            dob.height = h
        }
    }

    /**
     * Returns maxHeight for controls.
     */
    fun getLayoutHeight(dob: DisplayObject): Float {
        // Anything that is not an RsControl counts as 0.
        return when (dob) {
            is RsControl -> dob.getMaxHeight()
            else -> 0.0f
        }
    }

    fun widthOf(dob: DisplayObject): Float {
        return when (dob) {
            is Sizable -> dob.width
            else -> 0.0f
        }
    }

    fun setWidthOf(dob: DisplayObject, w: Float) {
        if (dob is Sizable) {
            dob.width = w
        }
    }

    fun setSize(o: DisplayObject?, w: Float, h: Float) {
        if (o is Sizable) {
            o.setSize(w, h)
        }
    }

    /**
     * The integer arguments are converted to floats. For objects that are not Sizable only the
     * move takes effect.
     */
    fun placeAndResize(dob: DisplayObject, x: Int, y: Int, w: Int, h: Int) {
        dob.x = x.toFloat()
        dob.y = y.toFloat()
        setSize(dob, w.toFloat(), h.toFloat())
    }

    /**
     * Fits text on one line no wider than maxWidth. It first lays out the full text with no width
     * limit. If that is too wide, it drops one trailing character at a time and appends "..."
     * until the text fits. Example: an overlong 10-character string is tried as 9 characters plus
     * "...", then 8, and so on. The loop stops after 200 trims or when the text is empty, and
     * reaching 200 is reported. The field keeps the last text set, which may still be wider than
     * maxWidth. A NaN maxWidth sets no text and only reports.
     */
    fun wrapTextToField(txt: TextField, text: String?, maxWidth: Float) {
        var value: String = text ?: ""
        if (value == null) {
            value = ""
        }
        if (!maxWidth.isNaN()) {
            // The limit is cleared so that txt.width measures the unwrapped line.
            txt.setMaxWidth(Float.NaN)
            txt.setText(value)
            if (txt.width > maxWidth) {
                var i = 0
                while (i < 200 && value.isNotEmpty()) {
                    value = value.substring(0, value.length - 1)
                    txt.setText("$value...")
                    if (txt.width <= maxWidth) {
                        return
                    }
                    i += 1
                }
                if (i == 200) {
                    ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
                }
            }
            return
        }
        ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
    }

    /** Colours the object's vertices (its sprites') by the transform (HedgeRow's items). */
    @JvmStatic
    fun setVertexColorTransform(dob: DisplayObject?, ct: FloatArray?) = applyColorTransform(dob, ct)

    /**
     * Sets the transform on a sprite, or recurses through a container's children, skipping each
     * invisible child together with its subtree. A null ct and other object types are ignored. The
     * child count is read once, before the loop.
     */
    @JvmStatic
    fun applyColorTransform(dob: DisplayObject?, ct: FloatArray?) {
        if (ct == null) {
            return
        }
        when (dob) {
            is TextureSprite -> dob.setColorTransform(ct)
            is DisplayObjectContainer -> {
                val count = dob.children.size
                for (index in 0 until count) {
                    val child = dob.getChildAt(index)
                    if (child.isVisible) {
                        applyColorTransform(child, ct)
                    }
                }
            }
        }
    }

    /**
     * Starts the dump with no indent. The scale argument is raised by one at each level but is
     * never printed.
     */
    fun toDebugString(o: DisplayObject): String {
        return describe(o, "", 1.0f)
    }

    /**
     * Walks up the parent chain from dob using identity comparison, so dob itself counts as
     * inside. A null dob gives false.
     */
    fun isInside(container: DisplayObject, dob: DisplayObject?): Boolean {
        var cursor = dob
        while (cursor != null) {
            if (cursor === container) {
                return true
            }
            cursor = cursor.parent
        }
        return false
    }

    /**
     * Only an RsControl schedules an update; other objects are left alone.
     */
    fun relayout(dob: DisplayObject) {
        if (dob is RsControl) {
            dob.scheduleUpdate()
        }
    }

    /**
     * Emits one line per object: the name (or the class's simple name), position, size, pivot when
     * non-zero, rotation, z values, hit rect, and alpha when not 1. Scale and clipRect go on extra
     * lines. It then recurses into the children with two more spaces of indent.
     */
    private fun describe(dob: DisplayObject, indent: String, scale: Float): String {
        var result = indent
        if (!dob.isVisible) {
            result += "[INVISIBLE]"
        }
        var name = dob.name
        val isClip = dob is MovieClip
        if (isClip) {
            result += "[MovieClip] "
        }
        if (name == null) {
            name = dob::class.simpleName
        }
        try {
            result += name + ", x=" + dob.x + ", y=" + dob.y
        } catch (e: RuntimeException) {
            severe(e.toString() + " o.x=" + dob.x + ", o.y=" + dob.y + ", name=" + name)
        }
        if (dob is TextureSprite) {
            result += ", width=" + dob.width + ", height=" + dob.height
        } else if (dob is Sizable) {
            result += ", width=" + dob.width + ", height=" + dob.height
        }
        if (dob.pivotX != 0.0f || dob.pivotY != 0.0f) {
            result += ", pivotX=" + dob.pivotX + ", pivotY=" + dob.pivotY
        }
        // NaN and zero rotations are left out. The stored value is read as radians.
        if (!java.lang.Double.isNaN(dob.rotation.toDouble()) && dob.rotation.toDouble() != 0.0) {
            // The angle is printed in degrees.
            result += ", angle=" + dob.rotation.toDouble() * 180.0 / Math.PI
        }
        if (dob is PhysicsActor) {
            result += ", actor.z=" + dob.worldZ
        }
        if (!dob.pseudoZ.isNaN()) {
            result += ", pseudoZ=" + dob.pseudoZ
        }
        dob.hitRect?.let { result += ", hitRect=$it" }
        if (dob is UiBox) {
            result += ", size: " + dob.width + ", " + dob.height
        }
        if (isClip) {
            val mc = dob as MovieClip
            result += ", currentFrame=" + mc.currentFrame + ", numFrames=" + mc.numFrames
        }
        if (dob.alpha != 1.0f) {
            result += ", alpha=" + dob.alpha
        }
        val scaleX = dob.scaleX
        val scaleY = dob.scaleY
        if (scaleX != 1.0f || scaleY != 1.0f) {
            // The scale line repeats the indent, while the clipRect line starts without it.
            result += "\n$indent" + "scaleX=$scaleX, scaleY=$scaleY"
        }
        dob.clipRect?.let { result += "\nclipRect=$it" }
        result += "\n"
        if (dob is DisplayObjectContainer) {
            for (child in dob.children) {
                result += describe(child, indent + "  ", 1 + scale)
            }
        }
        return result
    }

    // Grows outPoint to the largest width and height found in the visible subtree
    private fun clampToSize(o: DisplayObject, outPoint: Vec2) {
        val components = outPoint.components
        outPoint.components[0] = components[0].coerceAtLeast(widthOf(o))
        val comp1 = outPoint.components
        outPoint.components[1] = comp1[1].coerceAtLeast(heightOf(o))
        if (o is DisplayObjectContainer) {
            for (child in o.children) {
                if (child.isVisible) {
                    clampToSize(child, outPoint)
                }
            }
        }
    }
}
