package app.ufo

/** One of the saucer's two sequences: the first commit's alien visit (flies in, lands, the aliens' door, takes off). */
typealias StubScript = AlienVisitScene

/** The saucer's other sequence: the first commit's flight across the sky. */
typealias ShotCatalog = UfoFlyThroughScene
