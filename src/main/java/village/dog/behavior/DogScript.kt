package village.dog.behavior

import script2.Script

/**
 * The dog's scheduled script (DogActor.scheduleDogScript, which nothing calls). Its steps are shown
 * nowhere, so it finishes as soon as it starts.
 */
class DogScript : Script() {
    fun prepare() {
    }

    override fun onStart() {
        finish()
    }
}
