package human

/** A human actor's body state (CommandGo stands it up before walking). */
enum class HumanState {
    STAND
}
