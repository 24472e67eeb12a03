/*
 * Hands out one set of clips by count: the first acquire gets the original array and later ones
 * get clones. release only lowers the count, and dispose disposes the originals and makes every
 * later acquire throw.
 */
package app.track

import rs.core.severe
import rs.lib.mp.pixi.MovieClip

class MovieClipVectorSource(original: Array<MovieClip>) {
    interface Listener {
        fun onDisposed(source: MovieClipVectorSource?)
    }

    private var counter = 0
    private var sources: Array<MovieClip>
    private var disposed = false

    fun dispose() {
        // Resets the count and disposes only the originals; clones already handed out are not
        // touched here.
        counter = 0
        for (e in sources) {
            if (!e.isDisposed) {
                e.dispose()
            }
        }
        disposed = true
    }

    fun release() {
        // Once releases bring the count back to zero, the next acquire again returns the
        // originals.
        if (counter == 0) {
            severe("MovieClipVectorSource.release(), myCounter = 0")
            return
        }
        counter--
    }

    fun acquire(): Array<MovieClip> {
        counter++
        if (disposed) {
            throw RuntimeException("disposed")
        }
        // The first holder gets the originals, every further one gets clones
        if (counter == 1) {
            return this.sources
        }
        return MovieClipArrayConverter.toMovieClips(this.sources)
    }

    /** A holder's clips, as the horses ask for them: [acquire]. */
    fun createClips(): Array<MovieClip> = acquire()

    init {
        this.sources = original
    }
}
