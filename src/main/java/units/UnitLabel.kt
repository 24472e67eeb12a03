package units

import app.util.UnitLabels
import i18n.Localizer

/** Unit labels as the app shows them: the short label of a unit, in the current language. */
object UnitLabel {
    /** The label of a unit id, such as "m/s" for "mps", translated. */
    @JvmStatic
    fun display(unit: String): String = format(UnitLabels.getLabel(unit))

    /** A unit label in the current language; a label without a translation stays as it is. */
    @JvmStatic
    fun format(label: String): String = Localizer.translate(label)
}
