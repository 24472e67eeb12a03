/*
 * An animation name paired with a duration, both fixed at construction.
 */
package village.sprite

class AnimationSpec(val duration: Float, val animName: String)
