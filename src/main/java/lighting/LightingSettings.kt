package lighting

/**
 * The lighting of a lit part (the street cafe's): the contrast and brightness that its
 * CafeController hands on when the light changes.
 */
class LightingSettings {
    var contrast = 1f
    var brightness = 1f
}
