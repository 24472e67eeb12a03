/*
 * Runs a repeating spawn loop on a DelayScript ticked by the renderer's frame timer. start()
 * spawns an initial batch and arms the first random delay when canSpawn allows. Each delay that
 * runs out spawns one actor with leftToRight true and re-arms with a new delay drawn from
 * interval. Time changes in the context re-check canSpawn and start or cancel the delay to match.
 * Subclasses must set interval before start().
 */
package galvira

import app.random.RandomUtil
import app.thunder.ContextDelta
import app.thunder.ThunderContext
import app.util.FloatRange
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import script2.DelayScript
import timer.FrameTimer

abstract class AbstractSpawner(protected val welriVex: StreetLife) {
	private var started = false
	protected lateinit var delayScript: DelayScript
	protected var interval: FloatRange? = null
	private val contextListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
		override fun onEvent(event: Any?) {
			val contextDelta = (event as DeltaEvent).delta as ContextDelta
			val timeChanged = contextDelta.timeChanged
			if (timeChanged) {
				refreshDelay()
			}
			this@AbstractSpawner.onContextChanged(contextDelta)
		}
	}
	private val scriptListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
		public override fun onEvent(e: Any?) {
			// Skips a delay that was cancelled, so only a delay that ran out spawns an actor and
			// re-arms.
			if (delayScript.isCancelled) return
			spawn(true)
			updateDelay()
		}
	}

	fun stop() {
		onStop()
		// Guarded because delayScript is lateinit, and reading it before start() would throw.
		if (started) {
			delayScript.onFinish.remove(scriptListener)
			if (delayScript.isRunning) delayScript.cancel()
			val context: ThunderContext = welriVex.context
			context.onChange.remove(contextListener)
		}
	}

	protected open fun onStop() {}
	protected fun spawnInitial() {
		for (i in 0 until spawnCount) {
			spawn(false)
		}
	}

	protected open fun onStart() {}
	protected open fun onContextChanged(contextDelta: ContextDelta) {}
	protected abstract fun spawnActor(leftToRight: Boolean)
	protected abstract val spawnCount: Int
	protected fun updateDelay() {
		if (delayScript.isRunning) delayScript.cancel()
		// The subclass must have set interval by now, or the !! throws.
		val range = interval!!
		delayScript.setDelay(RandomUtil.randomLongInRange(range))
		delayScript.start()
	}

	protected open val canSpawn: Boolean
		protected get() = true

	fun spawn(leftToRight: Boolean) {
		spawnActor(leftToRight)
	}

	fun start() {
		started = true
		onStart()
		val ticker: FrameTimer = welriVex.context.renderer.frameTimer
		delayScript = DelayScript(1000)
		delayScript.ticker = ticker
		delayScript.onFinish.add(scriptListener)
		delayScript.enabled = true
		val context: ThunderContext = welriVex.context
		context.onChange.add(contextListener)
		if (canSpawn) {
			spawnInitial()
			updateDelay()
		}
	}

	protected fun refreshDelay() {
		val on = canSpawn
		// Acts only when the wanted state differs from the running state, so a running delay is
		// not restarted on every time change.
		if (on == delayScript.isRunning) return
		if (on) {
			updateDelay()
		} else {
			delayScript.cancel()
		}
	}
}
