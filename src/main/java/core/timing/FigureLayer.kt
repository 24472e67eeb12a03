/*
 * Runs a repeating cycle of random figures crossing this layer. startTimer arms a DelayScript, and
 * its listener calls chooseFigure to place a profile, front or cat figure. When that figure's
 * script signals, its change listener arms the timer again. currentFigure holds whichever script
 * is running now, timer or figure, so show and onActiveChanged start a cycle only when nothing
 * runs, and hide cancels it. Both listeners skip cancelled scripts, so a cancel ends the cycle
 * instead of restarting it; playSound reads currentFigure to choose a sound and pans it by the
 * layer's horizontal position on the stage.
 */
package core.timing

import app.window.VillagePart
import app.window.Window2
import script2.DelayScript
import script2.Script
import app.geometry.Vec2
import app.random.RandomUtil
import app.util.FloatRange
import kotlin.random.Random
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayUtil

class FigureLayer(window: Window2) : VillagePart(window) {
    private var timer: DelayScript? = null
    private var profileFigure: ProfileFigure? = null
    private var frontFigure: FrontFigure? = null
    private var catFigure: CatFigure? = null
    /**
     * Fires when the delay script signals. A cancelled script is skipped, so hide does not trigger
     * a new figure.
     */
    private val timerListener = ChangeListener<Script> {
        val script = it as Script
        if (script.isCancelled) return@ChangeListener
        refreshFigure()
    }
    private var currentFigure: Script? = null
    /**
     * Shared by all three figures: when a figure's script signals and is not cancelled, the next
     * delay is armed.
     */
    private val skyListener: ChangeListener<Any> = ChangeListener { event: Any ->
        val script = event as Script
        if (script.isCancelled) return@ChangeListener
        restartTimer()
    }

    /**
     * Registers this layer as the window's nightHost and starts it inactive, so no timer runs
     * until it is activated.
     */
    init {
        window.nightHost = this
        setActive(false)
    }

    /**
     * Plays nothing when no script is current, when the sound pool is missing or when
     * soundThroughHeducation is true. Only the front figure (its own sounds) and the cat
     * (CatFigure.nameList) supply a name; the profile figure and the timer give none.
     */
    fun playSound(soundThroughHeducation: Boolean) {
        val it = currentFigure ?: return
        val view = getHost().landscapeHost.getLandscapeController().landscapeView
        val pool = view.context.soundPool ?: return
        var soundName: String? = null
        if (!soundThroughHeducation) {
            soundName = when (it) {
                frontFigure -> RandomUtil.pickRequired((it as FrontFigure).sounds ?: error("Required value was null."))
                catFigure -> RandomUtil.pickRequired(CatFigure.nameList)
                else -> null
            }
        }
        if (soundName == null) return
        val global = localToGlobal(Vec2(0.0f, 0.0f))
        val stage = view.stage
        val local = stage.globalToLocal(global)
        // horizontal pan in -1..1 range
        val f = local.components[0] / view.width * 2 - 1
        pool.playSound("core/" + soundName, 1.0f, f, 0)
    }

    /**
     * Creates the cat once and reuses it. Each call reconfigures it with the CatShadow object and
     * runs it from below the layer bottom, by the shadow's height, up to the bottom edge.
     */
    private fun placeCat() {
        val screen = getHost().screen
        val timer = getHost().landscapeHost.getLandscapeController().frameTimer
        // 225 divided by the screen's dpScale, so a dpScale of 2.25 gives a scale of 100; all
        // three place methods use the same base scale.
        val scale = 225.0f / screen.dpScale
        var catFigure = catFigure
        if (catFigure == null) {
            catFigure = CatFigure(this)
            catFigure.init(timer)
            catFigure.changeSignal.add(skyListener)
            this.catFigure = catFigure
        }
        catFigure.isActive = isActive()
        val shadow = getHost().screen.findObject("CatShadow")
        shadow.scaleX = scale
        shadow.scaleY = scale
        // The shadow is mirrored horizontally half the time.
        if (Random.nextDouble() > 0.5) shadow.scaleX = -shadow.scaleX
        catFigure.mc = shadow
        catFigure.left = 0.0f
        catFigure.right = this.width
        catFigure.startY = this.height + DisplayUtil.heightOf(shadow)
        catFigure.endY = this.height
        this.currentFigure = catFigure
        catFigure.start()
    }


    private val profileAction: Runnable = Runnable { placeProfile() }

    /**
     * Reuses one FrontFigure and picks a front name uniformly. When season 1 is valid outdoors it
     * swaps in the skeleton, flipped half the time.
     */
    private fun placeFront() {
        val screen = getHost().screen
        val scaleFactor = screen.landscapeView.scaleFactor
        val scale = 225.0f / screen.dpScale
        val timer = getHost().landscapeHost.getLandscapeController().frameTimer
        var figureName: String
        var frontFigure = frontFigure
        if (frontFigure == null) {
            frontFigure = FrontFigure(this)
            this.frontFigure = frontFigure
            frontFigure.init(timer)
            frontFigure.changeSignal.add(skyListener)
        }
        frontFigure.isActive = isActive()
        val names = frontNames
        // nextDouble stays below 1, so the index stays within 0..size-1; with 4 names and a draw
        // of 0.73 the index is (2.92).toInt() = 2.
        figureName = names[(names.size * Random.nextDouble()).toInt()]
        // Set from the first pick, before any skeleton swap: a name starting with "Woman" gives
        // group 2, any other name gives 1.
        frontFigure.group = (if (figureName.indexOf("Woman") == 0) 2 else 1)
        var offset = scale * scaleFactor
        val layerHeight: Float = this.height
        val minHeight = 24.0f * scale * scaleFactor
        // A layer shorter than 24 times scale times scaleFactor pushes the figure down by the
        // shortfall. With scale 1, scaleFactor 1 and height 10, the offset grows from 1 to 15 and
        // baseY becomes 25.
        if (layerHeight < minHeight) offset += minHeight - this.height
        val context = getHost().landscapeHost.getLandscapeController().context
        frontFigure.flipped = false
        if (context.moment.isSeasonValid(1) && context.isOutdoor()) {
            val skeletons = skeletonNames
            figureName = skeletons[(skeletons.size * Random.nextDouble()).toInt()]
            if (Random.nextDouble() < 0.5) {
                frontFigure.flipped = true
            }
        }
        val display = screen.findObject(figureName)
        frontFigure.scale = scale
        frontFigure.mc = display
        frontFigure.left = 0.0f
        frontFigure.right = width
        frontFigure.baseY = height + offset
        frontFigure.yOffset = frontFigure.yOffset
        currentFigure = frontFigure
        frontFigure.start()
    }

    /**
     * Reuses one ProfileFigure and sets it up fresh on each call. It takes a random profile name,
     * or the skeleton when season 1 is valid outdoors, and sits 2 scaled units below the layer
     * bottom, crossing the full width in a random direction.
     */
    private fun placeProfile() {
        val screen = getHost().screen
        val scaleFactor = screen.landscapeView.scaleFactor
        val scale = 225.0f / screen.dpScale
        var profileFigure = profileFigure
        if (profileFigure == null) {
            val timer = screen.frameTimer
            profileFigure = ProfileFigure(this)
            this.profileFigure = profileFigure
            profileFigure.init(timer)
            profileFigure.changeSignal.add(skyListener)
        }
        profileFigure.isActive = isActive()
        var f = 2 * scale * scaleFactor
        val layerHeight: Float = this.height
        val minHeight = 24.0f * scale * scaleFactor
        if (layerHeight < minHeight) f += minHeight - this.height
        val world = profileNames
        var figureName = world[(world.size * Random.nextDouble()).toInt()]
        val context = screen.landscapeView.context
        var season = context.moment
        var mirror = false
        if (season.isSeasonValid(1) && context.isOutdoor()) {
            val world2 = skeletonNames
            figureName = world2[(world2.size * Random.nextDouble()).toInt()]
            // The skeleton is raised by a random amount of up to 10 times scale times scaleFactor,
            // and it is mirrored half the time.
            f = (f - 10 * scale * Random.nextDouble() * scaleFactor).toFloat()
            mirror = Random.nextDouble() < 0.5
        }
        val display = screen.findObject(figureName)
        display.name = figureName
        display.scaleX = scale
        display.scaleY = scale
        if (mirror) display.scaleX = -display.scaleX
        display.y = height + f
        profileFigure.mc = display
        profileFigure.speed = RandomUtil.lerp(10.0f, 10.0f) * scaleFactor
        // About one call in twenty, the figure moves at 40 instead of 10 per scaleFactor.
        if (Random.nextDouble() < 0.05) profileFigure.speed = (
            RandomUtil.lerp(
                40.0f,
                40.0f
            ) * scaleFactor
        )
        profileFigure.startX = 0.0f
        profileFigure.endX = this.width
        // Going the other way flips the display and negates the speed; for a mirrored skeleton the
        // two flips cancel.
        if (Random.nextDouble() > 0.5) {
            display.scaleX = -display.scaleX
            profileFigure.speed = -profileFigure.speed
        }
        // The speed is scaled after its sign is set, so the direction survives: -10 at scale 2
        // becomes -20.
        profileFigure.speed = profileFigure.speed * scale
        this.currentFigure = profileFigure
        profileFigure.start()
    }

    private val frontAction: Runnable = Runnable { placeFront() }

    /**
     * One draw decides: below 0.8 gives a profile figure (80%), below 0.9 a front figure (10%),
     * and the rest a cat (10%).
     */
    private fun chooseFigure() {
        val t = Random.nextDouble()
        (if (t < 0.8) {
            profileAction
        } else if (t < 0.9) {
            frontAction
        } else {
            catAction
        }).run()
    }

    private val catAction: Runnable = Runnable { placeCat() }

    private fun restartTimer() {
        startTimer()
    }

    private fun refreshFigure() {
        chooseFigure()
    }

    /**
     * The DelayScript is built once, hooked to timerListener and reused until hide drops it. Its
     * delay comes from RandomUtil.powerInRange over timeRange, or over fadeRange when season 1 is
     * valid outdoors.
     */
    private fun startTimer() {
        val context = getHost().screen.context
        var timer = timer
        if (timer == null) {
            val frameTimer = getHost().landscapeHost.getLandscapeController().frameTimer
            timer = DelayScript(1000).also {
                it.init(frameTimer)
                it.changeSignal.add(timerListener)
            }
            this.timer = timer
        }
        timer.isActive = isActive()
        val delay = RandomUtil.powerInRange(timeRange).toLong()
        timer.setDelay(
            if (context.moment.isSeasonValid(1) && context.isOutdoor()) RandomUtil.powerInRange(fadeRange).toLong()
            else delay
        )
        // Storing the timer as current lets show and onActiveChanged see a running cycle, and lets
        // hide cancel the wait.
        currentFigure = timer
        timer.start()
    }

    override fun show() {
        if (isActive() && currentFigure == null) startTimer()
    }

    /**
     * Unhooks and forgets the timer, so the next startTimer builds a new one, then cancels
     * whatever script is current. Both listeners ignore the cancel, so the cycle ends here.
     */
    override fun hide() {
        val timer = timer
        if (timer != null) {
            timer.changeSignal.remove(timerListener)
            this.timer = null
        }
        val update = currentFigure
        if (update != null) {
            if (update.isRunning) update.cancel()
            currentFigure = null
        }
    }

    /**
     * Forwards to playSound and always returns false.
     */
    override fun handleNightChange(soundThroughHeducation: Boolean): Boolean {
        playSound(soundThroughHeducation)
        return false
    }

    /**
     * Activating with nothing current starts a cycle. The flag then goes to whatever script is
     * current, including a timer that just started.
     */
    override fun onActiveChanged(value: Boolean) {
        if (value && currentFigure == null) startTimer()
        currentFigure?.isActive = value
    }

    companion object {
        private val timeRange = FloatRange(500.0f, 40000.0f)
        private val fadeRange = FloatRange(500.0f, 0.0f)
        private val profileNames = arrayOf("ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile")
        private val frontNames = arrayOf("ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront")
        private val skeletonNames = arrayOf("Skeleton")
    }
}
