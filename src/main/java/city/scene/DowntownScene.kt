/*
 * Builds lit windows for seven downtown buildings over a display tree and keeps their tint in step
 * with the scene context. On attach, each build method finds its building's node, gathers optional
 * lights_mc, snow_mc and neon_mc children into shared lists, and fills a LightsSprite layout with
 * window rectangles scaled by getScaleFactor(). It then hands the sprite to addEntry, and
 * updateEntries pushes context, weather, play state and colours once all buildings exist. Later
 * context deltas and activity changes walk the same lists, and onDetached detaches everything and
 * empties the lists so a later attach starts from nothing.
 */
package city.scene

import app.color.ColorVectors
import app.landscape4.BaseScreen
import app.lights.LightsBinding
import config.FeatureFlags
import app.thunder.ContextDelta
import app.track.TapListener
import ui.palette.ColorPalette
import ui.palette.LightsSprite
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextureSprite

class DowntownScene : BaseScreen("downtown_mc") {
    companion object {
    }

    /**
     * Shared by addInteractive, which attaches the neon handler, and releaseNeonInteraction, which
     * detaches it; both skip the call when context.mode is 4.
     */
    private val touchHelper = TapListener()

    init {
        setOwnZ(1000f)
    }
    /**
     * One binding per built building, each pairing the node that takes the sky tint with its
     * LightsSprite; applyColors, onActiveChanged and onDetached all iterate this list.
     */
    private var entries: ArrayList<LightsBinding> = ArrayList()
    /**
     * Optional lights_mc children; applyColors hides them while context.light is off and
     * light-tints them while it is on.
     */
    private var lightLayers: ArrayList<DisplayObject> = ArrayList()
    /**
     * Tappable nodes, here only the neon of building 4; applyColors gives them the light tint
     * regardless of whether the light is on.
     */
    private var interactives: ArrayList<DisplayObjectContainer> = ArrayList()
    /**
     * Optional snow_mc children, tinted with the "snow" variant of the sky tint at the end of
     * applyColors.
     */
    private var snowLayers: ArrayList<DisplayObject> = ArrayList()

    /**
     * Called as the last step of every build method, so layout.build() runs only after all
     * addLight calls for that building are made.
     */
    private fun addEntry(entry: LightsBinding) {
        entries.add(entry)
        val lights = entry.lights
        lights.layout.build()
        // Copies the current play state so a building added while the scene is inactive does not
        // start playing; onActiveChanged keeps it in step afterwards.
        lights.isPlay = isPlaying()
        lights.setContextSource(context)
        lights.setWeatherSource(context.weather)
    }

    /**
     * Anchor is b1 itself when the group is empty, otherwise its body_mc child. All 44 rows hold a
     * narrow window at x 7.25·s and a wide one at 51.05·s, so 88 addLight calls are made, the same
     * number passed to LightsSprite. With s = 1 the rows run from y 59 to 59 + 43 × 4.7 = 261.1.
     */
    private fun buildDowntown1() {
        val group = getContainer().getChildByName("b1") as DisplayObjectContainer
        var anchor: DisplayObject = group
        if (!group.children.isEmpty()) {
            anchor = group.getChildByName("body_mc")
            val lights = group.getChildByNameOrNull("lights_mc")
            if (lights != null) {
                lightLayers.add(lights)
            }
            val snow = group.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                snowLayers.add(snow)
            }
        }
        val s = getScaleFactor()
        val lights = LightsSprite(88)
        val layout = lights.layout
        lights.name = "Downtown 1"
        layout.name = lights.name
        lights.layer = 2
        val entry = LightsBinding(anchor, lights)
        val wideWidth = 41.1f * s
        val narrowWidth = s * 27.75f
        val height = s * 2.8f
        var y = 59.0f * s
        for (i in 0 until 44) {
            val color = ColorPalette.pickCloudyColor()
            // layout.count rises once for every freshly picked colour; here each window has its
            // own colour, so it rises twice per row, one rise per light.
            layout.count = layout.count + 1
            layout.addLight(color, 7.25f * s, y, narrowWidth, height)
            layout.addLight(ColorPalette.pickCloudyColor(), 51.05f * s, y, wideWidth, height)
            layout.count = layout.count + 1
            // The step is computed in Double and converted to Float, so each row adds the Float
            // nearest to 4.7·s.
            y += (s * 4.700000000000003).toFloat()
        }
        addEntry(entry)
    }

    /**
     * An 18 × 7 grid of equal 6.05·s × 4.0·s windows, 126 in all, each with its own colour. With s
     * = 1 columns go from x 41.6 to 41.6 + 6 × 8.1 = 90.2 and rows from y 6.2 to 6.2 + 17 × 7 =
     * 125.2.
     */
    private fun buildDowntown2() {
        val group = getContainer().getChildByName("b2") as DisplayObjectContainer
        var anchor: DisplayObject = group
        if (!group.children.isEmpty()) {
            anchor = group.getChildByName("body_mc")
            val lights = group.getChildByNameOrNull("lights_mc")
            if (lights != null) {
                lightLayers.add(lights)
            }
            val snow = group.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                snowLayers.add(snow)
            }
        }
        val s = getScaleFactor()
        val lights = LightsSprite(126)
        val layout = lights.layout
        lights.name = "Downtown 2"
        layout.name = lights.name
        lights.layer = 2
        val entry = LightsBinding(anchor, lights)
        val width = s * 6.05f
        val height = s * 4.0f
        var y = 6.2f * s
        for (i in 0 until 18) {
            var x = 41.6f * s
            for (i2 in 0 until 7) {
                val color = ColorPalette.pickCloudyColor()
                layout.count = layout.count + 1
                layout.addLight(color, x, y, width, height)
                x += 8.100002f * s
            }
            y += 7.0f * s
        }
        addEntry(entry)
    }

    /**
     * Two window columns at x 3.75·s and 26.05·s (28 lights each), a tall pair at y 53.25·s, and
     * three window rows with 23, 23 and 21 wide windows (27, 27 and 25 lights), giving 137 lights,
     * the number passed to LightsSprite.
     */
    private fun buildDowntown3() {
        val group = getContainer().getChildByName("b3") as DisplayObjectContainer
        var anchor: DisplayObject = group
        if (!group.children.isEmpty()) {
            anchor = group.getChildByName("body_mc")
            val lights = group.getChildByNameOrNull("lights_mc")
            if (lights != null) {
                lightLayers.add(lights)
            }
            val snow = group.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                snowLayers.add(snow)
            }
        }
        val s = getScaleFactor()
        val lights = LightsSprite(137)
        val layout = lights.layout
        lights.name = "Downtown 3"
        layout.name = lights.name
        lights.layer = 2
        val entry = LightsBinding(anchor, lights)
        addWindowColumn(lights, 3.75f * s)
        addWindowColumn(lights, 26.05f * s)
        val tmp1 = 52.45f * s
        val tmp2 = 53.25f * s
        val tmp3 = 8.5f * s
        val tmp4 = 9.4f * s
        // Same gap as addWindowRow uses, so this pair at x 52.45·s and 64.9·s lines up with the
        // two columns of the first window row placed at the same x.
        val tmp5 = 12.450001f * s
        var color = ColorPalette.pickCloudyColor()
        layout.count = layout.count + 1
        layout.addLight(color, tmp1, tmp2, tmp3, tmp4)
        color = ColorPalette.pickCloudyColor()
        layout.count = layout.count + 1
        layout.addLight(color, tmp1 + tmp5, tmp2, tmp3, tmp4)
        addWindowRow(lights, 52.45f * s, 68.05f * s, 23)
        addWindowRow(lights, 91.0f * s, 68.05f * s, 23)
        addWindowRow(lights, 127.2f * s, 90.2f * s, 21)
        addEntry(entry)
    }

    /**
     * Anchor falls back to b4_mc when that node is not a container; when it is, neon_mc must exist
     * and be a container or the cast throws, and a missing body_mc leaves the anchor null so
     * checkNotNull throws IllegalStateException.
     */
    private fun buildDowntown4() {
        var anchor: DisplayObject? = getContainer().getChildByName("b4_mc")
        if (anchor is DisplayObjectContainer) {
            val group: DisplayObjectContainer = anchor
            val neon = group.getChildByName("neon_mc") as DisplayObjectContainer
            addInteractive(neon)
            val lights = group.getChildByNameOrNull("lights_mc")
            if (lights != null) {
                lightLayers.add(lights)
            }
            anchor = group.getChildByNameOrNull("body_mc")
            if (anchor != null) {
                val snow = group.getChildByNameOrNull("snow_mc")
                if (snow != null) {
                    snowLayers.add(snow)
                }
            }
        }
        checkNotNull(anchor)
        val s = getScaleFactor()
        val lights = LightsSprite(438)
        val layout = lights.layout
        lights.name = "Downtown 4"
        layout.name = lights.name
        lights.layer = 2
        val entry = LightsBinding(anchor, lights)
        val width = s * 4.45f
        val height = s * 4.65f
        var y = 20.45f * s
        // Each of the 23 rows has nine same-coloured pairs plus one single window, 19 lights, so
        // 437 addLight calls in all; LightsSprite is built with 438.
        for (i in 0 until 23) {
            layout.count = layout.count + 1
            val color1 = ColorPalette.pickCloudyColor()
            val x1 = s * 2.7f
            layout.addLight(color1, x1, y, width, height)
            val wideGap = 5.85f * s
            layout.addLight(color1, x1 + wideGap, y, width, height)
            layout.count = layout.count + 1
            val color2 = ColorPalette.pickCloudyColor()
            val x2 = 14.4f * s
            layout.addLight(color2, x2, y, width, height)
            layout.addLight(color2, x2 + wideGap, y, width, height)
            layout.count = layout.count + 1
            val color3 = ColorPalette.pickCloudyColor()
            val x3 = 26.05f * s
            layout.addLight(color3, x3, y, width, height)
            layout.addLight(color3, x3 + wideGap, y, width, height)
            layout.count = layout.count + 1
            val color4 = ColorPalette.pickCloudyColor()
            val x4 = 37.7f * s
            layout.addLight(color4, x4, y, width, height)
            layout.addLight(color4, x4 + wideGap, y, width, height)
            layout.count = layout.count + 1
            val color5 = ColorPalette.pickCloudyColor()
            val x5 = 49.35f * s
            layout.addLight(color5, x5, y, width, height)
            // The second window of this pair is narrower, 2.65·s instead of 4.45·s.
            layout.addLight(color5, x5 + wideGap, y, s * 2.65f, height)
            layout.count = layout.count + 1
            val color6 = ColorPalette.pickCloudyColor()
            val x6 = s * 59.45f
            layout.addLight(color6, x6, y, width, height)
            val narrowGap = 5.15f * s
            layout.addLight(color6, x6 + narrowGap, y, width, height)
            layout.count = layout.count + 1
            val color7 = ColorPalette.pickCloudyColor()
            val x7 = 70.1f * s
            layout.addLight(color7, x7, y, width, height)
            layout.addLight(color7, x7 + narrowGap, y, width, height)
            layout.count = layout.count + 1
            val color8 = ColorPalette.pickCloudyColor()
            val x8 = 80.8f * s
            layout.addLight(color8, x8, y, width, height)
            layout.addLight(color8, x8 + narrowGap, y, width, height)
            layout.count = layout.count + 1
            val color9 = ColorPalette.pickCloudyColor()
            val x9 = 91.5f * s
            layout.addLight(color9, x9, y, width, height)
            layout.addLight(color9, x9 + narrowGap, y, width, height)
            layout.count = layout.count + 1
            layout.addLight(ColorPalette.pickCloudyColor(), s * 102.15f, y, width, height)
            // Rows 19 and 21 sit a little closer to the row above
            if (i == 19 || i == 21) {
                // The decrease runs after row i is placed, so with s = 1 row 19 sits at 20.45 + 19
                // × 8.55 = 182.9 and row 20 follows only 7.05 lower at 189.95; the same shortened
                // gap follows row 21.
                y -= 1.5f * s
            }
            y += 8.55f * s
        }
        addEntry(entry)
    }

    /**
     * Unlike buildDowntown4, lights_mc and snow_mc are registered only when body_mc exists, and
     * checkNotNull throws if it does not. Rows 0 to 23 hold 11 lights and rows 24 and 25 hold 8,
     * 280 in all.
     */
    private fun buildDowntown5() {
        var anchor: DisplayObject? = getContainer().getChildByName("b5_mc")
        if (anchor is DisplayObjectContainer) {
            val group: DisplayObjectContainer = anchor
            anchor = group.getChildByNameOrNull("body_mc")
            if (anchor != null) {
                val lights = group.getChildByNameOrNull("lights_mc")
                if (lights != null) {
                    lightLayers.add(lights)
                }
                val snow = group.getChildByNameOrNull("snow_mc")
                if (snow != null) {
                    snowLayers.add(snow)
                }
            }
        }
        val s = getScaleFactor()
        val lights = LightsSprite(283)
        val layout = lights.layout
        lights.name = "Downtown 5"
        layout.name = lights.name
        lights.layer = 2
        checkNotNull(anchor)
        val entry = LightsBinding(anchor, lights)
        val wideWidth = 11.45f * s
        val narrowWidth = s * 7.25f
        val height = s * 4.65f
        var y = 43.7f * s
        for (i in 0 until 26) {
            val color = ColorPalette.pickCloudyColor()
            layout.count = layout.count + 1
            var offset = 0.0f
            for (i3 in 0 until 5) {
                // Five narrow windows 8.95·s apart, all sharing one colour with the wide window at
                // 46.65·s, so this whole group of six counts once in layout.count.
                layout.addLight(color, 1.9f * s + offset, y, narrowWidth, height)
                offset += 8.95f * s
            }
            layout.addLight(color, 46.649998f * s, y, wideWidth, height)
            val color2 = ColorPalette.pickCloudyColor()
            layout.count = layout.count + 1
            layout.addLight(color2, s * 61.65f, y, wideWidth, height)
            layout.addLight(color2, s * 74.7f, y, wideWidth, height)
            // The two top rows have no windows on the right part
            if (i < 24) {
                val color3 = ColorPalette.pickCloudyColor()
                layout.count = layout.count + 1
                layout.addLight(color3, s * 87.75f, y, wideWidth, height)
                layout.addLight(color3, s * 100.8f, y, wideWidth, height)
                val color4 = ColorPalette.pickCloudyColor()
                layout.count = layout.count + 1
                layout.addLight(color4, s * 113.85f, y, wideWidth, height)
            }
            y += s * 7.0f
        }
        addEntry(entry)
    }

    /**
     * No lights_mc is looked up here, so this building adds nothing to lightLayers; the anchor
     * stays b6_mc when it is not a container or has no body_mc.
     */
    private fun buildDowntown6() {
        var anchor: DisplayObject = getContainer().getChildByName("b6_mc")
        if (anchor is DisplayObjectContainer) {
            val group: DisplayObjectContainer = anchor
            val body = group.getChildByNameOrNull("body_mc")
            if (body != null) {
                val snow = group.getChildByNameOrNull("snow_mc")
                if (snow != null) {
                    snowLayers.add(snow)
                }
                anchor = body
            }
        }
        val s = getScaleFactor()
        val lights = LightsSprite(129)
        val layout = lights.layout
        lights.name = "Downtown 6"
        layout.name = lights.name
        lights.layer = 2
        val entry = LightsBinding(anchor, lights)
        val tmp1 = s * 2.9f
        val tmp2 = 4.05f * s
        val firstRowHeight = 9.4f * s
        val rowHeight = s * 4.65f
        var tmp3 = 7.05f * s
        for (i in 0 until 11) {
            val height = if (i == 0) firstRowHeight else rowHeight
            layout.count = layout.count + 1
            // Colours come from resolveAccentColor and resolveDefaultColor with -1 rather than
            // from pickCloudyColor.
            var color = ColorPalette.resolveAccentColor(-1)
            layout.addLight(color, 4.45f * s, tmp3, tmp1, height)
            layout.addLight(color, 11.1f * s, tmp3, tmp1, height)
            layout.count = layout.count + 1
            layout.addLight(ColorPalette.resolveAccentColor(-1), 18.45f * s, tmp3, tmp1, height)
            layout.count = layout.count + 1
            layout.addLight(ColorPalette.resolveDefaultColor(-1), 31.05f * s, tmp3, tmp1, height)
            layout.count = layout.count + 1
            layout.addLight(ColorPalette.resolveDefaultColor(-1), 76.35f * s, tmp3, tmp2, height)
            layout.count = layout.count + 1
            layout.addLight(ColorPalette.resolveAccentColor(-1), s * 93.95f, tmp3, tmp2, height)
            layout.count = layout.count + 1
            val color4 = ColorPalette.resolveAccentColor(-1)
            layout.addLight(color4, s * 104.25f, tmp3, tmp2, height)
            layout.addLight(color4, s * 113.55f, tmp3, tmp2, height)
            // Row 0 holds 8 lights and rows 1 to 10 add four more on the right, 12 each, so 128
            // lights are made in all.
            if (i != 0) {
                layout.count = layout.count + 1
                layout.addLight(ColorPalette.resolveAccentColor(-1), s * 141.9f, tmp3, tmp2, height)
                layout.count = layout.count + 1
                color = ColorPalette.resolveAccentColor(-1)
                layout.addLight(color, s * 151.0f, tmp3, tmp2, height)
                layout.addLight(color, s * 159.25f, tmp3, tmp2, height)
                layout.count = layout.count + 1
                layout.addLight(ColorPalette.resolveDefaultColor(-1), s * 170.75f, tmp3, tmp2, height)
            }
            tmp3 += 9.95f * s
            // The first row is taller, the regular rows start below it
            if (i == 0) {
                // Overrides the step just added, so with s = 1 row 0 sits at y 7.05 with height
                // 9.4 and row 1 starts at 21.65, then every further row is 9.95 lower.
                tmp3 = 21.65f * s
            }
        }
        addEntry(entry)
    }

    private fun buildDowntown7() {
        var anchor: DisplayObject = getContainer().getChildByName("b7_mc")
        if (anchor is DisplayObjectContainer) {
            val group: DisplayObjectContainer = anchor
            // The safe cast still throws ClassCastException if body_mc exists but is not a
            // TextureSprite; only a missing child gives null.
            val body = group.getChildByNameOrNull("body_mc") as TextureSprite?
            if (body != null) {
                val lights = group.getChildByNameOrNull("lights_mc")
                if (lights != null) {
                    lightLayers.add(lights)
                }
                val snow = group.getChildByNameOrNull("snow_mc")
                if (snow != null) {
                    snowLayers.add(snow)
                }
                anchor = body
            }
        }
        val s = getScaleFactor()
        val lights = LightsSprite(254)
        val layout = lights.layout
        lights.name = "Downtown 7"
        layout.name = lights.name
        lights.layer = 2
        val entry = LightsBinding(anchor, lights)
        val tmp2 = 6.05f * s
        val tmp3 = s * 5.7f
        val tmp4 = s * 4.0f
        var y = 14.3f * s
        // 23 rows of four narrow windows 10.2·s apart and seven wider windows 10.85·s apart, 253
        // lights, each with its own colour.
        for (i2 in 0 until 23) {
            var x = 3.45f * s
            for (i3 in 0 until 4) {
                layout.count = layout.count + 1
                layout.addLight(ColorPalette.pickCloudyColor(), x, y, tmp3, tmp4)
                x += 10.2f * s
            }
            var x2 = 49.75f * s
            for (i3 in 0 until 7) {
                layout.count = layout.count + 1
                layout.addLight(ColorPalette.pickCloudyColor(), x2, y, tmp2, tmp4)
                x2 += 10.849998f * s
            }
            y += 7.0f * s
        }
        addEntry(entry)
    }

    /**
     * The node is always registered and made interactive so it gets tinted; only the tap handler
     * is skipped when context.mode is 4.
     */
    private fun addInteractive(obj: DisplayObjectContainer) {
        interactives.add(obj)
        obj.isInteractive = true
        if (context.mode != 4) {
            touchHelper.attach(obj, clickListener)
        }
    }

    /**
     * Initialised during construction, before onAttach can reach addInteractive, so the handler is
     * never null when attached.
     */
    private val clickListener = NeonLinkHandler()

    internal class NeonLinkHandler : TapListener.TapHandler {
        // Opens a fixed web address through FeatureFlags.openUrl on every tap.
        override fun onTap(event: PointerEvent) {
            FeatureFlags.openUrl("http://weatherapp.example?ref=airport_neon")
        }

    }

    // Two pairs of windows on top, then a column of wide windows below them
    private fun addWindowRow(group: LightsSprite, x: Float, y: Float, count: Int) {
        // Places 4 + count lights and raises layout.count by 2 + count. For x 52.45, y 68.05 and
        // count 23 with s = 1, the pairs sit at y 68.05 and 76.05 and the wide windows run from
        // 83.35 to 76.05 + 23 × 7.3 = 243.95.
        val layout = group.layout
        val s = getScaleFactor()
        val tmp1 = s * 8.5f
        val tmp2 = s * 3.65f
        val gap = 12.450001f * s
        var color = ColorPalette.pickCloudyColor()
        layout.count = layout.count + 1
        layout.addLight(color, x, y, tmp1, tmp2)
        val x2 = x + gap
        layout.addLight(color, x2, y, tmp1, tmp2)
        val y2 = y + s * 8.0f
        color = ColorPalette.pickCloudyColor()
        layout.count = layout.count + 1
        layout.addLight(color, x, y2, tmp1, tmp2)
        layout.addLight(color, x2, y2, tmp1, tmp2)
        val tmp3 = s * 22.8f
        val step = s * 7.2999954f
        var f2 = y2 + step
        for (i2 in 0 until count) {
            color = ColorPalette.pickCloudyColor()
            layout.count = layout.count + 1
            layout.addLight(color, x, f2, tmp3, tmp2)
            f2 += step
        }
    }

    // Three pairs of windows on top, then a column of 22 wide windows below them
    private fun addWindowColumn(group: LightsSprite, x: Float) {
        // Always places 28 lights and raises layout.count by 25: the first pair is tall (9.15·s),
        // the next two pairs and the column use height 3.55·s. With s = 1 the column runs from y
        // 102.35 to 102.35 + 21 × 7.1 = 251.45, and the right window of each pair sits 7.1 right
        // of x.
        val layout = group.layout
        val s = getScaleFactor()
        var tmp1 = s * 4.85f
        var tmp2 = s * 9.15f
        var y = s * 73.15f
        val tmp3 = x + 7.1000004f * s
        var color = ColorPalette.pickCloudyColor()
        layout.count = layout.count + 1
        layout.addLight(color, x, y, tmp1, tmp2)
        layout.addLight(color, tmp3, y, tmp1, tmp2)
        tmp1 = s * 4.85f
        tmp2 = s * 3.55f
        y = s * 87.5f
        color = ColorPalette.pickCloudyColor()
        layout.count = layout.count + 1
        layout.addLight(color, x, y, tmp1, tmp2)
        layout.addLight(color, tmp3, y, tmp1, tmp2)
        y = s * 94.6f
        color = ColorPalette.pickCloudyColor()
        layout.count = layout.count + 1
        layout.addLight(color, x, y, tmp1, tmp2)
        layout.addLight(color, tmp3, y, tmp1, tmp2)
        // Only the width changes for the column; tmp2 keeps the 3.55·s height set for the lower
        // pairs.
        tmp1 = s * 12.95f
        val tmp4 = 7.0999985f * s
        y = s * 102.35f
        for (i in 0 until 22) {
            color = ColorPalette.pickCloudyColor()
            layout.count = layout.count + 1
            layout.addLight(color, x, y, tmp1, tmp2)
            y += tmp4
        }
    }

    /**
     * Requires b4_mc to be a container holding neon_mc, since both casts throw otherwise; the
     * lookups run before releaseNeonInteraction detaches the shared touch helper.
     */
    private fun initNeonInteraction() {
        val b4 = getContainer().getChildByName("b4_mc") as DisplayObjectContainer
        val neon = b4.getChildByName("neon_mc") as DisplayObjectContainer
        releaseNeonInteraction(neon)
    }

    private fun releaseNeonInteraction(obj: DisplayObjectContainer) {
        // Matches addInteractive, which attaches only when context.mode is not 4, so detach is
        // called only when an attach could have happened.
        if (context.mode != 4) {
            touchHelper.detach()
        }
    }

    /**
     * Re-reads context and weather for every sprite, then applyColors, so one call refreshes all
     * that a full context change can affect.
     */
    private fun updateEntries() {
        val size = entries.size
        for (i in 0 until size) {
            val entry = entries[i]
            val lights = entry.lights
            lights.setContextSource(context)
            lights.setWeatherSource(context.weather)
            lights.isPlay = isPlaying()
        }
        applyColors()
    }

    /**
     * Fills two tint vectors from the context, one with 1000 and one with 200 and "light", and
     * applies the first to each anchor and the second to the light sprites, lit layers and
     * interactives.
     */
    private fun applyColors() {
        val isOn = context.light.isOn()
        val skyTints = ColorVectors.createVector()
        context.applyTint(skyTints, 1000.0f)
        val lightTints = ColorVectors.createVector()
        context.applyTint(lightTints, 200.0f, "light")
        for (i in 0 until entries.size) {
            val entry = entries[i]
            DisplayUtil.applyColorTransform(entry.anchor, skyTints)
            entry.lights.setColorTransform(lightTints)
        }
        for (i in 0 until lightLayers.size) {
            val layer = lightLayers[i]
            layer.isVisible = isOn
            // Hidden layers skip the tint; they are tinted again on the next call after the light
            // turns on.
            if (isOn) {
                DisplayUtil.applyColorTransform(layer, lightTints)
            }
        }
        for (i in 0 until interactives.size) {
            DisplayUtil.applyColorTransform(interactives[i], lightTints)
        }
        // Overwrites skyTints in place, so this must come after the anchor loop that still needs
        // the plain sky tint.
        context.applyTint(skyTints, 1000.0f, "snow")
        for (i in 0 until snowLayers.size) {
            DisplayUtil.applyColorTransform(snowLayers[i], skyTints)
        }
    }

    override fun onDetached() {
        // Detaches the tap helper before the bindings are released.
        initNeonInteraction()
        val entryCount = entries.size
        for (i in 0 until entryCount) {
            entries[i].detach()
        }
        // New empty lists so the next onAttach, which appends through the build methods, does not
        // register any node twice.
        entries = ArrayList<LightsBinding>()
        lightLayers = ArrayList<DisplayObject>()
        interactives = ArrayList<DisplayObjectContainer>()
        snowLayers = ArrayList<DisplayObject>()
    }

    override fun onDelta(delta: ContextDelta) {
        // A full change already ends in applyColors through updateEntries, so returning avoids
        // tinting twice.
        if (delta.all) {
            updateEntries()
            return
        }
        if (delta.light) {
            applyColors()
        }
    }

    /**
     * Sets play on every sprite directly, the same flag addEntry seeds from isPlaying().
     */
    override fun onActiveChanged(active: Boolean) {
        val count = entries.size
        for (i in 0 until count) {
            entries[i].lights.isPlay = active
        }
    }

    /**
     * Buildings are built in the order 1, 2, 3, 5, 4, 6, 7, which is the order entries and the
     * other lists are walked later. No colour is applied while building, so updateEntries must run
     * after all seven.
     */
    override fun onAttach() {
        buildDowntown1()
        buildDowntown2()
        buildDowntown3()
        buildDowntown5()
        buildDowntown4()
        buildDowntown6()
        buildDowntown7()
        updateEntries()
    }

}
