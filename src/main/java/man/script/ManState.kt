package man.script

/** What a street man is doing (the train's engineer is set to walking, as a man in his seat stays); only walking is named. */
enum class ManState {
    walking
}
