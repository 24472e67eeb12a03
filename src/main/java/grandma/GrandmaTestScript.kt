package grandma

import grandpa.TestScriptBase

class GrandmaTestScript : TestScriptBase {
    constructor() : super("grandma_test") {
        setFlags(1)
        setLogging(true)
    }

    protected override fun doStart() {
        resetAnimation()
        // Reading typedActor makes its getter run; the value is unused.
        typedActor
    }

    companion object Factory {
    }
}
