package grandma

import grandpa.WeightedIdleScript

class GrandmaCoffeeScript : WeightedIdleScript {
    constructor() : super("grandma_coffee") {
    }

    protected override fun getIdleAnimations(): Array<Pair<Float, String>> {
        // A single entry, so its weight has no effect on the choice.
        return arrayOf(0.5f to "coffee/idle")
    }

    companion object Factory {
    }
}
