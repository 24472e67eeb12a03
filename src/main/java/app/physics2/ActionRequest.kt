/*
 * Animation command that keeps the requested name in its own field; every constructor sets mixIn
 * to zero.
 */
package app.physics2

open class ActionRequest : PlayAnimationCommand {

    constructor(trackIndex: Int, animName: String, loop: Boolean = false, trackBased: Boolean = false) : super(
        trackIndex,
        animName,
        loop,
        trackBased
    ) {
        this.animName = animName
        mixIn = 0f
    }

    constructor(animName: String, loop: Boolean = false, trackBased: Boolean = false) : super(animName, loop, trackBased) {
        this.animName = animName
        mixIn = 0f
    }

    /**
     * Only the two named constructors set this; after the empty constructor, reading it throws
     * until something assigns it.
     */
    lateinit var animName: String

    constructor() {
        mixIn = 0f
    }


}
