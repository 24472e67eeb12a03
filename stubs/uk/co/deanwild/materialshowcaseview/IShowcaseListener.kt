// Stand-in for MaterialShowcaseView, which no registry serves here (see MaterialShowcaseView.kt).
package uk.co.deanwild.materialshowcaseview

/** Hears a showcase: [onShowcaseDisplayed] when it is shown, [onShowcaseDismissed] when it is dismissed. */
interface IShowcaseListener {
    fun onShowcaseDisplayed(showcase: MaterialShowcaseView)
    fun onShowcaseDismissed(showcase: MaterialShowcaseView)
}
