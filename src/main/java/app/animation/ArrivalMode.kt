package app.animation

/** Where a walk of whole steps ends against its destination (CommandGo): nearest to it, or past it; the first commit's DstSearchMode (a target's drawOrder, GoTargetScript). */
typealias ArrivalMode = village.sprite.DstSearchMode
