/*
 * Builds a new array holding a DisplayUtil clone of each clip, in the same order.
 */
package app.track

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MovieClip

object MovieClipArrayConverter {
    fun toMovieClips(source: Array<MovieClip>): Array<MovieClip> {
        return source
            .map { music -> DisplayUtil.cloneDisplayObject(music) as MovieClip }
            .toTypedArray()
    }
}
