package rs.lib.mp.pixi

/** A display object that the inspector tutorial places (its finger). */
typealias Container = DisplayObject
