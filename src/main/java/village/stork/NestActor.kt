/*
 * Shows the storks' nest in the village arena and picks its skin from the culture setting. After
 * start has loaded the asset, it runs NestLife and re-applies the skin whenever the culture
 * changes. The culture listener is added only in startNestLife, after loading, and doDispose
 * removes it only while the actor is visible.
 */
package village.stork

import app.animation.SpineActor
import app.arena.ArenaActor
import app.geometry.Vec3
import app.thunder.Culture
import app.thunder.CultureController

class NestActor(private val host: StorksPart) : ArenaActor(host.villageLandscape) {
	init {
		name = "chicks"
		isInteractive = false
		setAssetName("storks")
		setAtlasName(getAssetName())
		setExtraAtlases(arrayOf<String>("chicks.skel"))
		setFacing(2)
		scale = 0.25f
	}
	
	override fun onStart() {
		setWorldPosition(nestPosition)
		// The skin is set here as well as on culture change, so the first frame already matches
		// the current culture.
		updateNestAnimation()
	}
	
	override fun onSkinApplied() {
		getSpineObject().getStateData().addEvent("feed", 30, "feed_start")
	}
	
	override fun doDispose() {
		super.doDispose()
		if (isVisible) {
			getLandscape().getContext().cultureController.onChange
				.remove(::onCultureChange)
		}
	}
	
	fun start() {
		load { actor: SpineActor -> this.startNestLife(actor) }
	}
	
	private fun startNestLife(loadedActor: SpineActor) {
		activate()
		runScript(NestLife(host))
		getLandscape().getContext().cultureController.onChange
			.add(::onCultureChange)
	}
	
	private fun onCultureChange(controller: CultureController) {
		updateNestAnimation()
	}
	
	private fun updateNestAnimation() {
		// The when has no else branch, so any new Culture constant needs a case here or this will
		// not compile.
		val animationName: String = when (getLandscape().getContext().cultureController.culture) {
			Culture.RUSSIA, Culture.CIS -> "nest_2"
			Culture.WEST -> "nest_1"
		}
		setSkinName(animationName)
	}
	
	companion object {
		val nestPosition: Vec3 = Vec3(-20f, -350f, 1218f)
	}
}
