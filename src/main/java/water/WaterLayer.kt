// Stand-in: the ocean landscape's water renderer (GL sea surface with waves, sand, ice, foam,
// caustics, sky reflection and ripples). Its shaders and look are shown nowhere in the project, so it
// draws nothing: it keeps the settings OceanLandscape gives it, its size, the textures paths it is
// handed, its sound, and the touch ripples that animals and vessels leave, at a flat, level camera.
package water

import app.geometry.Mat2
import app.landscape4.LandscapeReflection
import app.landscape4.LandscapeView
import rs.lib.mp.math.Vector4
import rs.lib.mp.pixi.GlDisplayObject

class WaterLayer(val landscapeView: LandscapeView) : GlDisplayObject() {
    enum class WaterKind { LIQUID, ICE }

    enum class TextureSlot { RIPPLE }

    /** The water's settings that its packs name (the normal map's file in the "normal" pack: no file names it). */
    class WaterConfig {
        var normals: String? = null
    }

    private val waterConfig = WaterConfig()
    private val texturePaths = HashMap<TextureSlot, String>()
    private var geoWavesPath: String? = null

    private var isSandVisible = true
    private var isShoreVisible = false
    private var iceVisible = false
    private var isWavesEnabled = false
    private var isSkyReflectionEnabled = false
    private var isSparklesEnabled = false
    private var isFoamEnabled = false
    private var isCausticsEnabled = false
    private var reflection: LandscapeReflection? = null
    private var sound: OceanSoundLayer? = null
    private var overrideTime = 0L

    /** The ripples that animals' jumps and vessels' hulls leave on the surface. */
    val touchRipples = InteractiveRipple()

    /** Width, height, width / height and height / width of the surface. */
    val resolution = Vector4(1f)

    /** The camera: eye height over the water (params) and distance of the view plane (params2). */
    val params = floatArrayOf(1f)
    val params2 = floatArrayOf(1f)

    /** The camera's pitch: level. */
    val rotation2 = Mat2(1f, 0f, 0f, 1f)

    /** No GL water is set up by the stand-in, so ripples are never fed. */
    val isInitialized = false

    val waterKind: WaterKind get() = if (iceVisible) WaterKind.ICE else WaterKind.LIQUID

    fun setSize(width: Int, height: Int) {
        val w = width.toFloat()
        val h = height.toFloat()
        resolution.components[0] = w
        resolution.components[1] = h
        resolution.components[2] = if (h == 0f) 1f else w / h
        resolution.components[3] = if (w == 0f) 1f else h / w
    }

    fun setSandVisible(value: Boolean) {
        isSandVisible = value
    }

    fun setShoreVisible(value: Boolean) {
        isShoreVisible = value
    }

    fun setIceVisible(value: Boolean) {
        iceVisible = value
    }

    fun isIceVisible(): Boolean = iceVisible

    fun setWavesEnabled(value: Boolean) {
        isWavesEnabled = value
    }

    fun setSkyReflectionEnabled(value: Boolean) {
        isSkyReflectionEnabled = value
    }

    fun setSparklesEnabled(value: Boolean) {
        isSparklesEnabled = value
    }

    fun setFoamEnabled(value: Boolean) {
        isFoamEnabled = value
    }

    fun setCausticsEnabled(value: Boolean) {
        isCausticsEnabled = value
    }

    fun setReflection(value: LandscapeReflection) {
        reflection = value
    }

    /** The sea's sound; the layer owns it and disposes it with itself. */
    fun setSound(value: OceanSoundLayer) {
        sound?.dispose()
        sound = value
    }

    /** A fixed water clock (ms) in place of the renderer's, for pre-simulated frames. */
    fun setOverrideTime(value: Long) {
        overrideTime = value
    }

    fun getOverrideTime(): Long = overrideTime

    fun getWaterConfig(): WaterConfig = waterConfig

    fun loadTexture(slot: TextureSlot, path: String) {
        texturePaths[slot] = path
    }

    fun loadGeoWavesAnimationData(path: String) {
        geoWavesPath = path
    }

    /** Applies the loaded textures and settings: nothing to draw. */
    fun refresh() {
    }

    override fun doInit() {
    }

    override fun doRender(matrix: FloatArray) {
    }

    override fun doDispose() {
        sound?.dispose()
        sound = null
        super.doDispose()
    }

    companion object {
        /** The stand-in water has no waves: wave intensity 0 at any wind speed. */
        fun waveIntensity(windSpeed: Float): Float = 0f

        /** Wind speed on the water's 0..1 wave scale: the stand-in has none, so 0. */
        fun normalizeWindSpeed(windSpeed: Float): Float = 0f
    }
}
