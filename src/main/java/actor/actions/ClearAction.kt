package actor.actions

/** The scenes' ClearAction is the pair barrier (as ClearCommand/SyncCommand elsewhere): with no paired script it ends at once. */
typealias ClearAction = app.physics2.BarrierCommand
