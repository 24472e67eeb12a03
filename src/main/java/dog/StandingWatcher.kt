package dog

import village.dog.behavior.DogBaseActivity

/** The dog stands and watches (the village's autumn track): it stays standing until another script takes it. */
class StandingWatcher : DogBaseActivity() {
    override fun doStart() {
        addLoop("walk/stay")
    }
}
