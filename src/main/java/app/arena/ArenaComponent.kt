/*
 * A landscape view that keeps the arena it belongs to.
 */
package app.arena

import app.landscape4.LandscapeView2

abstract class ArenaComponent(
    baseArena: Arena
) : LandscapeView2() {
    val arena: Arena = baseArena
}
