/*
 * Script base that ties each script to a PhysicsActor. The actor comes from the constructor, is
 * handed down to Actor2dScript children in addChild, or is found in onInit by walking up the
 * owners of the script tree. Pointer events sent through propagateEvent reach the child chain
 * before this script's own onLocalEvent.
 */
package rs.lib.mp.gl.actor

import callback.Callback1
import rs.lib.mp.pixi.PointerEvent
import script2.Script

/**
 * base class for actor-based scripts.
 */
abstract class Actor2dScript : Script {
    private lateinit var _actor: PhysicsActor

    constructor(actor: PhysicsActor?) {
        if (actor != null) {
            this.setActor(actor)
        }
    }

    /**
     * getActor throws while this script has no actor, so a parent must have one before
     * Actor2dScript children are added.
     */
    override fun addChild(child: Script?, add: Callback1<Script>?) {
        if (child is Actor2dScript) {
            (child as Actor2dScript).setActor(this.getActor())
        }

        super.addChild(child, add)
    }

    open fun onEvent2(e: PointerEvent) {
    }

    protected open fun onLocalEvent(e: PointerEvent) {
    }

    open fun getActor(): PhysicsActor {
        return _actor
    }

    fun hasActor(): Boolean {
        // Lets callers test the lateinit field without hitting the exception that getActor throws
        // when it is unset.
        return ::_actor.isInitialized
    }

    fun dispatchEvent(e: PointerEvent) {
        this.onEvent2(e)
    }

    open fun setActor(value: PhysicsActor) {
        _actor = value
    }

    open fun propagateEvent(e: PointerEvent) {
        val child = this.getChild()
        if (child is Actor2dScript) {
            (child as Actor2dScript).propagateEvent(e)
        }

        this.onLocalEvent(e)
    }

    override fun onInit() {
        super.onInit()
        if (!::_actor.isInitialized) {
            // walks up the script tree looking for an actor owner
            var loop: Script = this
            var owner: Any?
            var parent: Script?
            for (i in 0..99) {
                owner = loop.getOwner()
                if (owner is PhysicsActor) {
                    this.setActor(owner)
                } else {
                    parent = loop.getParentScript()
                    checkNotNull(parent) { "Actor2d not found in Script tree upwards." }
                    loop = parent
                }
            }
        }
    }
}
