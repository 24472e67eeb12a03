/*
 * Bounds how many particles show at once and keeps their containers tinted. addParticle records
 * each particle and its container, tinting a container when it is first seen. Once more than
 * maxParticles are active, the oldest moves to a fading list and a frame tick listener is
 * subscribed. Each tick lowers fading alphas, detaches spent particles, drops containers they
 * leave empty, and unsubscribes when nothing is fading. Context delta events retint all
 * containers, and dispose removes both listeners and clears every particle.
 */
package app.landscape4

import app.color.ColorVectors
import app.thunder.ContextDelta
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Инкапсулирует логику: сколько частиц показываем, как меняется их цвет и когда они исчезают.
 * Очистка происходит через [clearParticles].
 *
 * Лишние частицы плавно гаснут и убираются со сцены; опустевший контейнер частиц
 * тоже убирается со сцены.
 *
 * @property fadeSpeed скорость, с которой вытесненные частицы теряют альфу
 * @property maxParticles максимальное число видимых частиц
 */
class ParticleLayer(private val landscapeView: LandscapeView) {

    /**
     * Keeps the tick listener from being added twice; true exactly while it is in tickEvents.
     */
    private var subscribed = false
    var fadeSpeed = .001f
        private set
    private var maxParticles = 50
    private val colorTransform = ColorVectors.createVector()
    private val containers = ArrayList<DisplayObjectContainer>()
    private val activeParticles = ArrayList<DisplayObject>()
    private val fadingParticles = ArrayList<DisplayObject>()

    private val deltaListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ContextDelta
            // Only colour or season changes retint; other deltas are ignored.
            if (!delta.colorChanged && !delta.seasonChanged) return
            updateColors()
        }
    }

    private val tickListener = object : ChangeListener<Long> {
        override fun onEvent(time: Long) {
            val ticks = landscapeView.getContext().stage.frameTimer.timeScale
            var i = 0
            var n = fadingParticles.size
            while (i < n) {
                val p = fadingParticles[i]
                // Alpha drops by timeScale times fadeSpeed each tick, so at the default 0.001 and
                // a time scale of 1, a fully opaque particle fades out in 1000 ticks.
                var alpha = p.alpha - ticks * fadeSpeed
                if (alpha <= 0) {
                    fadingParticles.removeAt(i)
                    val container = p.parent
                    if (container != null) {
                        // particles are only detached here, not disposed
                        container.removeChild(p)

                        // Only containers named particleContainer are removed when emptied, and
                        // they are also forgotten, so a later particle placed there is tinted
                        // anew.
                        if (container.children.size == 0 && container.name === "particleContainer") {
                            val ii = containers.indexOf(container)
                            if (ii == -1) severe("container not found")
                            val parent = checkNotNull(container.parent)
                            parent.removeChild(container)
                            containers.removeAt(ii)
                        }
                    }
                    // Stepping i and n back keeps the loop on the element that shifted into the
                    // removed slot, and the spent particle gets alpha 0.
                    i--
                    n--
                    alpha = 0f
                }
                p.alpha = alpha
                i++

            }
            if (fadingParticles.size == 0) {
                landscapeView.getContext().stage.frameTimer.tickEvents.remove(this)
                subscribed = false
            }
        }
    }

    init {
        landscapeView.getContext().deltaEvents.add(deltaListener)
    }

    private fun applyColorTransform(container: DisplayObject) {
        // The tint intensity is the container's pseudoZ divided by the transition scale, for
        // example pseudoZ 2 with scale 4 gives 0.5.
        val intensity = container.pseudoZ / landscapeView.getTransition().scale
        landscapeView.getContext().tintColors(colorTransform, intensity)
        container.colorTransform = colorTransform
    }

    private fun updateColors() {
        val containers = this.containers
        for (container in containers) {
            applyColorTransform(container)
        }
    }

    fun addParticle(dob: DisplayObject) {
        activeParticles.add(dob)
        // The particle must already have a parent, which is taken as its container.
        val container = checkNotNull(dob.parent)
        var i = containers.indexOf(container)
        if (i == -1) {
            containers.add(container)
            applyColorTransform(container)
        }
        // Each call moves at most one particle, the oldest, into the fading list.
        if (activeParticles.size > maxParticles) {
            val p = activeParticles.removeAt(0)
            fadingParticles.add(p)
            if (!subscribed) {
                landscapeView.getContext().stage.frameTimer.tickEvents.add(tickListener)
                subscribed = true
            }
        }
    }

    fun clearParticles() {
        // Active and fading particles are detached from their parents but not disposed, and both
        // lists end empty.
        for (p in activeParticles) {
            val parent = p.parent
            if (parent != null) {
                parent.removeChild(p)
                severe("particle, removed, p=" + p.name)
            } else {
                severe("particle, no parent, p=" + p.name)
            }
        }
        activeParticles.clear()
        for (p in fadingParticles) {
            p.parent?.removeChild(p)
        }
        fadingParticles.clear()
    }

    fun dispose() {
        landscapeView.getContext().deltaEvents.remove(deltaListener)
        if (subscribed) {
            landscapeView.getContext().stage.frameTimer.tickEvents.remove(tickListener)
            subscribed = false
        }
        clearParticles()
    }

}
