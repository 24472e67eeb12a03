// Stand-in for MaterialShowcaseView, which no registry serves here (see MaterialShowcaseView.kt).
package uk.co.deanwild.materialshowcaseview

/** Hears a showcase: [a] when it is shown, [b] when it is dismissed. */
interface IShowcaseListener {
    fun a(showcase: MaterialShowcaseView)
    fun b(showcase: MaterialShowcaseView)
}
