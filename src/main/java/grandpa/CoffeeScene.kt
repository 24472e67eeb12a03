/*
 * Declares a coffee break scene keyed "grandpa_coffee" with four float-weighted idle animation
 * tracks.
 */
package grandpa

class CoffeeScene : CoffeeBreakScene("grandpa_coffee") {
	override fun buildAnimTracks(): Array<Pair<Float, String>> {
		return arrayOf(
			0.5f to "coffee/idle",
			0.5f to "coffee/idle2",
			0.1f to "coffee/idle_sniff",
			0.5f to "coffee/idle_eat_snack",
		)
	}

	companion object
}
