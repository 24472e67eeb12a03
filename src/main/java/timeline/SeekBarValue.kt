package timeline

/** A mark of the radar's time line: its label, whether it is the live frame, its time and its place (0..1). */
class SeekBarValue(val label: String, val isCurrent: Boolean, val time: Long, val position: Float)
