/*
 * Tints a round button from the stage's shared color buffers: the circle takes backgroundColor and
 * backgroundAlpha, and the icon takes color and alpha. Colors are applied when the control joins a
 * stage, and again on each buffer change event until it leaves.
 */
package app.indicators

import app.ui.control.RsControl
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.TextureSprite

class RefreshSwitch: RsControl() {
	lateinit var circle: TextureSprite
	lateinit var icon: TextureSprite

	public override val skinName: String = "RefreshSwitch"

	private val refreshListener =
		object : ChangeListener<Any?> {
			override fun onEvent(event: Any?) {
				updateColors()
				return
			}

		}

	private fun updateColors() {
		val rc = requireStage().buffers
		val bgColor = rc.getInt("backgroundColor")
		val bgAlpha = rc.getFloat("backgroundAlpha")
		this.circle.color = bgColor
		this.circle.alpha = bgAlpha

		val color = rc.getInt("color")
		val alpha = rc.getFloat("alpha")
		this.icon.color = color
		this.icon.alpha = alpha

	}

	/**
	 * Both lateinit sprites must be assigned before init. The pivot sits at the circle's center,
	 * and the icon is centered on it; for example, a 40-wide circle with a 20-wide icon puts the
	 * icon at x = 10.
	 */
	protected override fun doInit() {
		val circle = this.circle
		circle.setSizeMode(2)
		this.addChild(circle)
		this.setSize(circle.width, circle.height)
		this.pivotX = circle.width / 2
		this.pivotY = circle.height / 2

		val icon = this.icon
		icon.setSizeMode(2)
		this.addChild(icon)
		icon.x = circle.width / 2 - icon.width / 2
		icon.y = circle.height / 2 - icon.height / 2

	}

	protected override fun doStageAdded() {
		super.doStageAdded()
		requireStage().buffers.changeEvent.add(this.refreshListener)
		this.updateColors()

	}

	protected override fun doStageRemoved() {
		super.doStageRemoved()
		requireStage().buffers.changeEvent.remove(this.refreshListener)

	}

	companion object {
	}
}
