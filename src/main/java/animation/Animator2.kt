/*
 * Keeps an ended flag and a lazily created listener list for animator subclasses, which may
 * override end and reset to add their own work to flipping isEnded.
 */
package animation

abstract class Animator2 {
    @JvmField
    var isEnded: Boolean = false
    @JvmField
    var listeners: ArrayList<AnimatorListener>? = null

    fun addListener(listener: AnimatorListener) {
        if (this.listeners == null) {
            this.listeners = ArrayList<AnimatorListener>()
        }
        this.listeners!!.add(listener)
    }

    open fun end() {
        this.isEnded = true
    }

    fun removeAllListeners() {
        this.listeners?.clear()
        this.listeners = null
    }

    fun removeListener(listener: AnimatorListener) {
        if (this.listeners != null) {
            this.listeners!!.remove(listener)
            // Drops the empty list so listeners is null whenever no listener is registered, just
            // as before the first addListener.
            if (this.listeners!!.size == 0) {
                this.listeners = null
            }
        }
    }

    open fun reset() {
        this.isEnded = false
    }

    interface AnimatorListener {
        fun onAnimationCancel(animation: Animator2)

        fun onAnimationEnd(animation: Animator2)

        fun onAnimationRepeat(animation: Animator2)

        fun onAnimationStart(animation: Animator2)
    }
}
