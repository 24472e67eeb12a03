package scene

import app.scene.Group
import app.scene.SliderGroup
import app.scene.TextGroup

/**
 * One animation of an armature, times in ms: its own frames (children), the transform timeline
 * and the display timeline of each bone, its length (depth) and its duration.
 */
class AnimationData : Group() {
    var name: String = ""
    var frameRate = 0
    var loop = 0
    var enabled = false
    var duration = 0
        private set
    val transformTimelines = ArrayList<SliderGroup>()
    val timelines = ArrayList<TextGroup>()

    fun addFrame(frame: app.scene.Node) {
        addChild(frame)
    }

    fun addTransformTimeline(timeline: SliderGroup) {
        transformTimelines.add(timeline)
    }

    fun addTimeline(timeline: TextGroup) {
        timelines.add(timeline)
    }

    fun setDuration(value: Int) {
        duration = value
    }
}
