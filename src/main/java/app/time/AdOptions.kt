/*
 * Holds an ad unit id and a personalization flag as read-only values, plus a consent flag that can
 * be changed after construction.
 */
package app.time

class AdOptions(
    private val adUnitId: String? = null,
    private val personalized: Boolean = false,
    private val testMode: Boolean = false,
    private var consented: Boolean = false
) {
    fun getAdUnitId():String? {
        return adUnitId
    }

    fun isPersonalized():Boolean {
        return personalized
    }

    fun setConsented(consented:Boolean) {
        this.consented = consented
    }
}
