package village.dog.behavior

/**
 * The dog howls (the sitting scenes run it, the sit-to-stand one while grandpa's music plays): it plays its howl
 * once and ends.
 */
class DogHowlScene : DogBaseActivity() {
    override fun onEnter() {
        addPlay("sit/howls_1")
        launch()
    }
}
