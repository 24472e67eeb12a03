/*
 * Shows the wind reading for the inspector as a horizontal row of a text label, a rotating
 * direction arrow and a direction label. onAttach builds these views once, so it must run before
 * getView, update or onColorsChanged touch the lateinit fields. update reads the inspector's
 * moment model, decides whether the part is shown, and fills the labels and arrow. applyStyle,
 * called after each update and on colour changes, copies the inspector's text colour and alpha
 * onto all three views.
 */
package app.weather.cards

import app.weather3.WeatherText
import text.TextField
import text.LabelFactory
import app.indicators.RotatingImage
import units.UnitFormatter
import units.UnitLabel
import i18n.Localizer
import app.geometry3.HorizontalLayout
import app.dpi.LandscapeStage
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import kotlin.math.PI
import kotlin.math.abs

class WindPart : SourceStatus() {
    /**
     * Guards onAttach so that attaching again does not rebuild the views or add duplicate children
     * to the container.
     */
    private var initialized: Boolean = false
    private lateinit var container: LayoutContainer
    private lateinit var txt: TextField
    private lateinit var stateTxt: TextField
    private lateinit var arrow: RotatingImage

    private fun applyStyle() {
        val color = this.inspector.textColor
        val alpha = this.inspector.textAlpha

        this.arrow.getImage().color = color
        this.arrow.getImage().alpha = alpha

        this.txt.multColor = color
        this.txt.alpha = alpha

        this.stateTxt.multColor = color
        this.stateTxt.alpha = alpha
    }

    public override fun onAttach() {
        if(!this.initialized) {
            this.initialized = true;
            val density: Float = Stage.current.buffers.density
            val layout: HorizontalLayout = HorizontalLayout()
            layout.setGap(7.5f * density)
            layout.setAlign(2)
            this.container = LayoutContainer(layout)
            this.txt = LabelFactory.create(this.inspector.fontStyle)
            this.txt.align = 0
            this.container.addChild(this.txt)
            val arrowTex = LandscapeStage.getInstance().requireRoot.getBitmapOrThrow("arrow1")
            arrowTex.setSizeMode(2)
            this.arrow = RotatingImage(arrowTex)
            // Starting rotation of π/6 radians, kept until update sets a real direction.
            this.arrow.setRotationAdjusted(0.5235988f)
            this.container.addChild(this.arrow)
            this.stateTxt = LabelFactory.create(this.inspector.fontStyle)
            this.stateTxt.align = 0
            this.container.addChild(this.stateTxt)
        }
    }

    public override fun onDetach() {
    }

    public override fun getView(): DisplayObject {
        return this.container
    }

    public override fun onColorsChanged() {
        this.applyStyle()
    }

    public override fun update() {
        val weatherTextFormatter = LandscapeStage.getInstance().weatherTextFormatter
        val nameWind = Localizer.translate("Wind")
        val weather = this.inspector.momentModel.weather
        val windInfo = weather.wind
        val speed = windInfo.speed.value
        var visible: Boolean = weather.hasWeather
        var arrowVisible: Boolean = false
        var str: String = ""
        val text: String?
        // The arrow only turns when the wind is not given as text
        val canRotate: Boolean

        // The part is shown only when the model has weather. A text status turns off arrow
        // rotation, and a status the formatter reports as missing hides the whole part.
        if (visible) {
            text = windInfo.status
            if (text != null) {
                if (weatherTextFormatter.isMissing(text)) {
                    visible = false
                } else {
                    str = weatherTextFormatter.formatLabel(nameWind, text)
                }
                canRotate = false
            } else {
                canRotate = visible
            }
        } else {
            canRotate = visible
            text = null
        }

        this.container.isVisible = visible
        if (!visible) {
            return
        }

        // This is the numeric path, used when there is no text status. A calm reading gives "Wind:
        // Calm" with no arrow.
        if (text == null) {
            if (windInfo.speed.isCalm) {
                str = nameWind + ":  " + Localizer.translate("Calm")
            } else {
                var windStr = UnitFormatter.format("wind_speed", abs(speed), false)
                val gusts = windInfo.gusts.value
                // The gust range is added only when gusts is a number and differs from the speed
                // by more than 0.01. For example, a speed of 5 and gusts of 8 give "5-8", while 5
                // and 5.005 give just "5".
                if (!gusts.isNaN() && abs(abs(speed) - abs(gusts)) > 0.01) {
                    windStr += "-" + UnitFormatter.format("wind_speed", abs(gusts), false)
                }

                // Throws if the current unit system has no wind_speed unit.
                val windUnit =
                    UnitFormatter.getUnitSystem().getUnit("wind_speed") ?: error("Required value was null.")
                str = nameWind + "  " + windStr + " " + UnitLabel.display(windUnit)
                // The direction label is hidden unless a fixed direction is known, so it stays
                // hidden for variable wind.
                this.stateTxt.isVisible = false
                if (windInfo.direction.isVariable) {
                    str += " " + Localizer.translate("Variable").lowercase()
                } else {
                    this.stateTxt.isVisible = true
                    val angle = windInfo.direction.value

                    if (canRotate) {
                        // Converts degrees to radians. For example, 90 becomes π/2 ≈ 1.571.
                        this.arrow.setRotationAdjusted(((angle * PI) / 180.0f).toFloat())
                    }

                    // With a fixed direction, the text drops the "Wind" name and shows only speed
                    // and unit. The direction goes into stateTxt instead.
                    str = windStr + " " + UnitLabel.display(windUnit)
                    this.stateTxt.setText(
                        WeatherText.formatWindDirection(
                            angle,
                            true,
                            false
                        )
                    )
                    arrowVisible = canRotate
                }
            }
        } else {
            // This is the text-status path, where canRotate is false, so the arrow stays hidden.
            arrowVisible = canRotate
        }

        this.txt.setText(str)
        // Asks the container to lay out again, because the label widths may have changed.
        this.container.scheduleUpdate()

        this.arrow.isVisible = arrowVisible
        this.applyStyle()
    }
}
