/*
 * Loads the UI atlas from png and bin locators at texture quality 2 with the premultiplied setting
 * on, and produces a UiAtlas. doInit picks wrapMode from dpi before the base class builds its
 * child tasks.
 */
package rs.lib.mp.pixi

import app.display.DisplayScale
import app.util.BuildConfig
import fb.MpFbTextureAtlas
import resource.ResourceLocator
import rs.core.pCompact
import rs.core.task.TaskResult

open class UiAtlasLoadTask : TextureAtlasLoadTask {
    var dpi = defaultDpi

    constructor(renderer: Stage2, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator) : super(renderer, pngResourceLocator, binResourceLocator, 2) {
        this.scale = 1f
        // At display dpi 5 the scale becomes the dpi 5 scale divided by the dpi 4 scale, matching
        // defaultDpi, which maps 5 to 4.
        if (DisplayScale.instance.dpi == 5) {
            this.scale =
                BuildConfig.getDpiScale(5) / BuildConfig.getDpiScale(
                    4
                )
        }
        setPremultiplied(true)
    }

    override fun createAtlas(texture: Texture, structure: MpFbTextureAtlas, tpBundle: Int): TextureAtlas {
        pCompact("uiAtlasTexture=" + texture.width + ", " + texture.height + ", ")
        return UiAtlas(texture, structure, tpBundle)
    }

    fun getUiAtlas() : UiAtlas {
        return requireAtlas() as UiAtlas
    }

    override fun doFinish(e: TaskResult) {
        super.doFinish(e)
        isSuccess()
    }

    override fun doInit() {
        BuildConfig.getDpiScale(dpi)
        wrapMode = 1024
        // wrapMode is 1024 up to dpi 2 and 2048 above; the log calls it minHeight.
        if (dpi > 2) {
            wrapMode = 2048
        }
        pCompact("dpi=" + BuildConfig.getDpiLabel(dpi) + ", minHeight=" + wrapMode + ", ")

        super.doInit()
    }

    companion object {
        /**
         * Computed on each access, so each new task takes the current display dpi.
         */
        val defaultDpi: Int
            get() {
                var b1 = DisplayScale.instance.dpi
                if (b1 == 5) b1 = 4
                return b1
            }
    }
}
