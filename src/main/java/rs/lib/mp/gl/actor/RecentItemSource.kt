package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer

/** A container whose actors keep themselves ordered by depth as they move (PhysicsActor.isZOrderUpdate). */
open class RecentItemSource : DisplayObjectContainer()
