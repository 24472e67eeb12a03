package render.gradient

/** The sky model's change set, under the name the overcast and the planes import. */
typealias SkyModelDelta = DebugSettings
