/*
 * Turns AtlasData into a name-to-rectangle map on one shared texture and hands out regions and
 * sprites cut from it. Each region's x, y, width and height are parsed from strings, with missing
 * or unparsable values becoming 0, and y is shifted by offset. Every lookup builds a new
 * TextureRegion or TextureSprite; prefix queries return names sorted, for frame sequences.
 */
package rs.lib.mp.pixi

import atlas.AtlasData

/** Texture atlas: named regions of a single texture. */
open class TextureAtlas(private val texture: Texture, atlas: AtlasData, offset: Int) {

    /**
     * Order follows the atlas; a repeated name keeps the last rectangle.
     */
    private val regions = LinkedHashMap<String, Rectangle>()

    init {
        val n = atlas.regionCount()
        for (i in 0 until n) {
            val r = atlas.regionAt(i)

            val name = r.name()
            // offset is added to y only, e.g. y "40" with offset 512 gives 552.
            val rect = Rectangle(parseIntOrZero(r.x()).toFloat(), parseIntOrZero(r.y()).toFloat() + offset,
                    parseIntOrZero(r.width()).toFloat(), parseIntOrZero(r.height()).toFloat())
            // Padding values are read but not used.
            val padTop = r.padTop()
            val padBottom = r.padBottom()
            this.regions[name] = rect

        }
    }

    /**
     * Same as getBitmapOrThrow: checkNotNull throws IllegalStateException when the name is absent.
     */
    fun createSprite(name: String): TextureSprite = getBitmapOrThrow(name)

    fun bitmap(name: String): TextureSprite = getBitmapOrThrow(name)

    fun getBitmapOrThrow(name: String): TextureSprite {
        return checkNotNull(getBitmap(name))
    }

    fun getBitmap(name: String): TextureSprite? {
        val texture = getRegion(name) ?: return null
        // The sprite is named after its region.
        val bitmap = TextureSprite(texture)
        bitmap.name = name
        return bitmap
    }

    fun getRegionOrThrow(name: String): TextureRegion {
        return checkNotNull(getRegion(name))
    }

    fun getRegion(name: String): TextureRegion? {
        val region = this.regions[name] ?: return null
        return TextureRegion(texture, region)
    }

    /**
     * Regions are appended to result when one is passed, and the returned array holds all its
     * contents, earlier entries included.
     */
    fun createTextures(prefix: String = "", result: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        val result = result ?: ArrayList()
        val names = getNamesWithPrefix(prefix)
        for (name in names) {
            val texture = getRegion(name)
            if (texture != null) {
                result.add(texture)
            }
        }
        return result.toTypedArray()
    }

    /** The regions whose names start with [prefix], in name order (an animated clip's frames). */
    fun findTextures(prefix: String): Array<TextureRegion> = createTextures(prefix)

    /**
     * Disposes the shared texture behind every region and sprite from this atlas.
     */
    fun disposeTexture() {
        texture.dispose()
    }

    /**
     * Example: "12" gives 12; null, "" or "1.5" give 0.
     */
    fun parseIntOrZero(s: String?): Int {
        if (s == null || s == "") return 0
        return try {
            s.toInt()
        }
        catch (e: NumberFormatException) {
            0
        }
    }

    /**
     * indexOf(prefix) == 0 is a starts-with test, so an empty prefix matches every name. Sorting
     * is by string, so "walk10" comes before "walk2".
     */
    fun getNamesWithPrefix(prefix: String): List<String> {
        val result = ArrayList<String>()
        val keys = regions.keys
        for (key in keys) {
            if (key.indexOf(prefix) == 0) {
                result.add(key)
            }
        }
        result.sortWith { a, b -> a.compareTo(b) }
        return result
    }

    /**
     * Returns the stored rectangle itself, not a copy.
     */
    fun getFrame(name: String): Rectangle? {
        return this.regions[name]
    }

    fun getTexture() = texture
}
