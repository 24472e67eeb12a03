package app.region

/**
 * The part of the world the landscape is shown in, as its seasonal actors and scenes tell it: Russia
 * (Ded Moroz comes in winter, the cat's roof scene plays its Russian animations) or elsewhere.
 */
enum class Region {
    RUSSIA,
    WORLD,
}

/** The region, as the cat's roof scene names it. */
typealias RegionId = Region
