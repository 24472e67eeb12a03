/*
 * Keeps MovieClipPlayer tracks by name and shows only the selected one, whose clip is the only
 * track clip added as a child. Constructor clips are wrapped into players and registered through
 * addTrack, which skips nameless tracks and repeated names with a severe log. selectTrackByName
 * stops and removes the previous clip before adding the new one. Disposing the container clears
 * and disposes all tracks.
 */
package app.track

import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer

class TrackStack(clips: Array<MovieClip>) : DisplayObjectContainer() {

    private val tracks = HashMap<String, MovieClipPlayer>()
    private var selectedName: String? = null

    init {
        addClips(clips)
    }

    override fun doBeforeChildrenDispose() {
        clearTracks()
    }

    private fun addClips(clips: Array<MovieClip>) {
        clips.forEach { mc -> addTrack(MovieClipPlayer(mc)) }
    }

    fun addTrack(track: MovieClipPlayer) {
        val name = track.name
        if (name == null) {
            severe("TrackStack.add(), name missing, track.mc=${track.getClip()}")
            return
        }
        // The first track under a name wins; later ones are ignored.
        if (tracks[name] != null) {
            severe("TrackStack.add(), track is already added, name=$name")
            return
        }
        tracks[name] = track
        // A name selected before its track arrived gets its clip added now.
        if (selectedName == name) {
            addChild(track.getClip())
        }
    }

    fun getSelectedTrack(): MovieClipPlayer? {
        val name = selectedName ?: return null
        return tracks[name]
    }

    fun requireTrack(name: String): MovieClipPlayer {
        return findTrack(name) ?: error("Required value was null.")
    }

    fun findTrack(name: String): MovieClipPlayer? = tracks[name]

    fun clearTracks() {
        getSelectedTrack()?.let { track -> removeChild(track.getClip()) }
        tracks.keys.forEach { name ->
            val track = tracks[name] ?: return@forEach
            // Each track must be disposed on its clip's thread, otherwise check throws
            // IllegalStateException.
            check(track.getClip().threadController.isCurrentThread()) { "not an mc thread" }
            track.dispose()
        }
        tracks.clear()
    }

    fun selectTrack(track: MovieClipPlayer) {
        selectTrackByName(track.name)
    }

    fun selectTrackByName(name: String?): MovieClipPlayer {
        check(!isDisposed) { "Disposed" }
        // Selecting the current name returns its track without touching the children, and throws
        // if nothing is selected.
        if (selectedName == name) {
            return selectedName?.let { tracks[it] } ?: error("Required value was null.")
        }
        selectedName?.let { previous ->
            val previousTrack = tracks[previous]
                ?: error("TrackStack.selectTrackByName(), not found, name=$selectedName")
            previousTrack.isPlay = false
            removeChild(previousTrack.getClip())
        }
        selectedName = name
        val newTrack = tracks[name ?: error("name is null")]
            ?: error("track not found, name=$selectedName")
        addChild(newTrack.getClip())
        return newTrack
    }
}
