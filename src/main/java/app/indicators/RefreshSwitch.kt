package app.indicators

import app.ui.control.RsControl
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.TextureSprite

/**
 * Round indicator that tints its circle and icon from the root control's color settings and
 * re-tints whenever the root control fires its event.
 */
class RefreshSwitch: RsControl() {
	lateinit var circle: TextureSprite
	lateinit var icon: TextureSprite

	public override val switchName: String = "RefreshSwitch"

	private val refreshListener =
		object : ChangeListener<Any> {
			override fun onEvent(event: Any) {
				updateColors()
				return
			}

		}

	private fun updateColors() {
		val rc = requireStage().getRootControl()
		val bgColor = rc.getInt("backgroundColor")
		val bgAlpha = rc.getFloat("backgroundAlpha")
		this.circle.setColor(bgColor)
		this.circle.setAlpha(bgAlpha)

		val color = rc.getInt("color")
		val alpha = rc.getFloat("alpha")
		this.icon.setColor(color)
		this.icon.setAlpha(alpha)

	}

	protected override fun doInit() {
		val circle = this.circle
		circle.setSizeMode(2)
		this.addChild(circle)
		// Size and pivot both come from the circle, so the control scales and rotates about the
		// circle's center.
		this.setSize(circle.getWidth(), circle.getHeight())
		this.setPivotX(circle.getWidth() / 2)
		this.setPivotY(circle.getHeight() / 2)

		val icon = this.icon
		icon.setSizeMode(2)
		this.addChild(icon)
		// Centers the icon in the circle, e.g. circle 40 and icon 24 gives an offset of 8.
		icon.setX(circle.getWidth() / 2 - icon.getWidth() / 2)
		icon.setY(circle.getHeight() / 2 - icon.getHeight() / 2)

	}

	/**
	 * The listener is added before the first updateColors so a change on the root control after
	 * this point is not missed; doStageRemoved removes the same instance.
	 */
	protected override fun doStageAdded() {
		super.doStageAdded()
		requireStage().getRootControl().getEvent().add(this.refreshListener)
		this.updateColors()

	}

	protected override fun doStageRemoved() {
		super.doStageRemoved()
		requireStage().getRootControl().getEvent().remove(this.refreshListener)

	}

	companion object {
	}
}
