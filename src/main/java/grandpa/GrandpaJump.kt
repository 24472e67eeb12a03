package grandpa

/** Grandpa's jump (the village's winter track, after his ski run): plays its action's animation once, then ends. */
class GrandpaJump : GrandpaBase("grandpa_jump") {
    private var action = "jump"

    fun setAction(value: String) {
        action = value
    }

    override fun doStart() {
        addPlay(action)
        startActivity()
    }
}
