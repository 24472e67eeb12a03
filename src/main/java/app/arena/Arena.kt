package app.arena

import app.geometry.Vec2
import app.landscape4.BaseScreen
import app.sound.SoundPool2
import geometry.NavGraph
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The landscape part where the arena actors live: each arena gives its walkable levels and its
 * navigation graph; the arena holds the event bus its scripts talk over and tells where the
 * viewport's sides are, on screen and in the world.
 */
abstract class Arena : BaseScreen() {
    val eventBus = EventBus()

    @JvmName("eventBusOf")
    fun getEventBus(): EventBus = eventBus

    abstract val levels: LevelSet

    abstract val navGraph: NavGraph

    /** A new layer for one actor's drawing (an actor's content is its own child). */
    val actorLayer: DisplayObjectContainer
        get() = DisplayObjectContainer()

    // the layer of the arena's actors (Santa's gifts go in and out of it)
    fun getActorLayer(): ActorLayer = ActorLayer()

    inner class ActorLayer {
        fun addActor(actor: ArenaActor) = getContainer().addChild(actor)

        fun removeActor(actor: ArenaActor) = getContainer().removeChild(actor)

        /** The layer was emptied of its actors; no file shows what empties it, so it never is (README). */
        fun isCleared(): Boolean = false
    }

    /** The colour of the actors' shadow slots (tree, tractor, its carts): white, their own, as no shadow colour is given. */
    val backdropColor = app.geometry.Mat2(1f)

    val soundPool: SoundPool2
        get() = checkNotNull(context.soundPool)

    /** The screen x of the viewport's left (1) or right (2) side, in the actors' coordinates. */
    fun getSideX(side: Int): Float {
        val x = if (side == 1) 0f else getViewport().viewportWidth.toFloat()
        return getContainer().globalToLocal(Vec2(x, 0f)).components[0]
    }

    /** The screen y of the viewport's top (3) or bottom (4) side, in the actors' coordinates. */
    fun getSideY(side: Int): Float {
        val y = if (side == 3) 0f else getViewport().viewportHeight.toFloat()
        return getContainer().globalToLocal(Vec2(0f, y)).components[1]
    }

    /** The world x at depth [z] of the viewport's left (1) or right (2) side. */
    fun getViewportSideX(side: Int, z: Float): Float {
        return landscapeView.getTransition().toWorldX(getSideX(side), z)
    }

    // where the scenes put their props (ShamanScene, WoodcutterScene)
    /** The arena is done with: a prop that loads after it is disposed is not added (as FirewoodTestScene checks its stage). */
    val isReady: Boolean
        get() = disposed

    /** The arena has been disposed (a test scene's prop that loads later is not added). */
    val isDisposed: Boolean
        get() = disposed

    // where the mice come out (MouseSpawner)
    /** The arena's walk levels, as the mice's spawner names them. */
    val levelMap: LevelSet
        get() = levels

    /** Where an actor may come out near x [x] (a mouse by its hole): how far from it is shown nowhere, so at [x] itself (README). */
    fun getSpawnRange(x: Float): app.util.FloatRange = app.util.FloatRange(x)

    /** The container of the arena's actors. */
    fun getRootNode(): DisplayObjectContainer = getContainer()

    /** The container the actors' skeletons are drawn in (the dog's carried skeleton joins it). */
    val spineRoot: DisplayObjectContainer
        get() = getContainer()

    /** The layer a test scene puts its props on (the container of the arena's actors). */
    val layer: DisplayObjectContainer
        get() = getContainer()
}
