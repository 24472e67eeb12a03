package rs.lib.mp.pixi

/** A display object that draws itself with GL calls of its own instead of the sprite batch. */
interface Renderable {
    fun render(renderer: Stage2)
}
