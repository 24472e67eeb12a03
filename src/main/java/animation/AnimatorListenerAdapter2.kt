/*
 * Supplies empty cancel, repeat and start callbacks, so subclasses only have to implement
 * onAnimationEnd.
 */
package animation

abstract class AnimatorListenerAdapter2 : Animator2.AnimatorListener {
    override fun onAnimationCancel(animation: Animator2) {
    }

    override fun onAnimationRepeat(animation: Animator2) {
    }

    override fun onAnimationStart(animation: Animator2) {
    }
}
