/*
 * Subclasses UiAtlasLoadTask without adding any behaviour, passing the stage and both resource
 * locators straight through to it.
 */
package app.indicators

import resource.ResourceLocator
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.UiAtlasLoadTask

class ResourceAwareRenderer(renderer: Stage2, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator) : UiAtlasLoadTask(renderer, pngResourceLocator, binResourceLocator) {
}
