package man.density

/**
 * The density of the street's men, as the trains' crew spawner keeps it (CrewSpawner). Nothing it
 * is asked for is shown, so it keeps nothing: the crew is made whatever the crowd.
 */
class MenDensityController
