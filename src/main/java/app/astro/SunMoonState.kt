package app.astro

/** The sun's and the moon's places in a location's sky at one time, and the moon's phase. */
class SunMoonState {
    /** A body's [elevation] above the horizon and [azimuth] from north towards east, in degrees. */
    class Position {
        var elevation = 0f
        var azimuth = 0f

        override fun toString() = "elevation $elevation\nazimuth $azimuth"
    }

    val sun = Position()
    val moon = Position()

    /** 0 new moon, 0.25 first quarter, 0.5 full, 0.75 last quarter. */
    var phase = Double.NaN

    /** The moon waxes (phase before full). */
    var grows = false

    /** The phase, as the moon's box reads it. */
    val moonPhase: Double
        get() = phase

    /** The tilt of the moon's lit side in degrees (0: none); the calculator computes none. */
    var moonAngle = 0.0
}
