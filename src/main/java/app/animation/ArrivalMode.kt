package app.animation

/** Where a walk of whole steps ends against its destination (CommandGo): nearest to it, or past it. */
enum class ArrivalMode {
    CLOSEST_TO_DST,
    AFTER_DST
}
