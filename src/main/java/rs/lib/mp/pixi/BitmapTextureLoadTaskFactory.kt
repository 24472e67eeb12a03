/*
 * Builds bitmap texture load tasks for a renderer from a resource locator, a path or a URL
 * request; all three return a BitmapTextureLoadTaskImpl, and the URL form goes through the locator
 * overload.
 */
package rs.lib.mp.pixi

import app.config.UrlRequest
import bitmap.BitmapTextureLoadTaskImpl
import resource.ResourceLocator

object BitmapTextureLoadTaskFactory {

    fun createFromLocator(renderer: Stage2, locator: ResourceLocator, texture: Texture? = null): MpBitmapTextureLoadTask
            = BitmapTextureLoadTaskImpl(renderer, locator, texture)

    fun createFromPath(renderer: Stage2, path: String, texture: Texture? = null): MpBitmapTextureLoadTask
            = BitmapTextureLoadTaskImpl(renderer, path, texture)

    fun createFromUrl(renderer: Stage2, request: UrlRequest): MpBitmapTextureLoadTask = createFromLocator(renderer, request)
}
