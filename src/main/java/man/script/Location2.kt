package man.script

/**
 * The street figures' palettes (WomanAppearance, BalloonSkin). The figures' colours are shown
 * nowhere, so these are plain sets: muted cloth colours, dark skirts and boots, pale base colours
 * and four skin tones (README).
 */
object Location2 {
    private val cloth = intArrayOf(0x4a5a7a, 0x7a3b3b, 0x3b6b4a, 0x6b6b6b, 0x8a6a3a)
    private val skirts = intArrayOf(0x303030, 0x3b3b5b, 0x5b3b3b)
    private val boots = intArrayOf(0x2a2a2a, 0x4a3520)
    private val bases = intArrayOf(0xe0d8c8, 0xc8d0e0, 0xe0c8c8)
    private val skins = intArrayOf(0xf0c8a0, 0xd0a070, 0x8a5a3a, 0x555555)

    fun clothColors(): IntArray = cloth
    fun skirtColors(): IntArray = skirts
    fun bootColors(): IntArray = boots
    fun baseColors(): IntArray = bases
    fun skinColors(): IntArray = skins
}

/** The street figures' hair colours (plain set, README). */
object Street {
    private val hair = intArrayOf(0x2a1a10, 0x6a4a2a, 0xc0a060, 0x909090)

    fun hairColors(): IntArray = hair
}
