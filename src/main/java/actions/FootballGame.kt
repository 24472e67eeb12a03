/*
 * Runs a ball-kicking mini game in which the player drags a shoe sprite to keep a falling ball in
 * play, scoring points and losing lives on misses. onStart builds the shoe, the first ball, a 16
 * ms timer and the slide controllers. Each timer tick is split into frame steps for updateFrame,
 * which advances the ball, spawns a pending one once nextBallTime passes, and spins the life
 * icons. onGoalScored and onBallMissed are the public outcome hooks: every 10 points raises the
 * Progression level, and running out of lives calls endGame, which shows Start and Share until
 * startGame resets the round.
 */
package actions

import android.view.MotionEvent
import analytics.Analytics
import app.dpi.LandscapeStage
import app.geometry.Vec2
import app.indicators.HeroAnimator
import app.store.CoreModel
import app.track.UiBox
import app.ui.control.RsButton
import app.util.Clock
import i18n.Localizer
import config.FeatureFlags
import rs.core.event.Listener
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DobSlideController
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.ui.PopupButton
import lifecycle.ChildRunner
import theme.attributes.HostView
import app.time.Timer
import text.LabelFactory
import text.TextField
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class FootballGame(view: HostView) : ChildRunner(view) {
    companion object {

    }

    private val background: ColorRectangle
    private val exitButton: RsButton
    private val shareButton: RsButton
    private var shareRevealController: DobSlideController
    private val startButton: RsButton
    private var startRevealController: DobSlideController
    /**
     * Remaining lives. The icons show lives - 1 spare balls, so 3 lives shows two icons.
     */
    private var lives = 3
    @JvmField
    val progression = Progression()

    lateinit var foot: FootKicker
    private lateinit var footRevealController: DobSlideController
    private var gameOver = false
    private var score = 0L
    private var highScore = 0L
    private var highScoreAnnounced = false
    private lateinit var timer: Timer
    private var lastTime = 0L
    private var ball: KickableBall? = null
    /**
     * Clock time in milliseconds at which updateFrame spawns the next ball; -1 means no spawn is
     * pending.
     */
    private var nextBallTime = -1L
    private val bottomLeftGroup: UiBox
    private val scoreLabel: TextField
    private val highScoreLabel: TextField
    /**
     * Life icons; each holder's alpha is reused as a rotation speed per millisecond of dt in
     * updateFrame.
     */
    private var spinningBalls: Array<ImageHolder>
    private val exitListener = ExitListener()
    /**
     * The share runs through the thread controller's post queue rather than inside the click
     * dispatch.
     */
    private val shareListener = Listener<RsButton> {
        Clock.threadController.post {
            shareScore()
        }
    }

    init {
        isInteractive = true
        background = ColorRectangle()
        background.color = 0x222222
        background.alpha = 0.4f
        addChild(background)

        exitButton = RsButton()
        exitButton.layoutLocked = false
        exitButton.name = "game-button"
        exitButton.labelText = Localizer.localize("Exit")
        exitButton.invalidate()
        exitButton.clicked.add(exitListener)
        addChild(exitButton)

        shareButton = RsButton()
        shareButton.layoutLocked = false
        shareButton.name = "game-button"
        shareButton.labelText = Localizer.localize("Share")
        shareButton.invalidate()
        shareButton.clicked.add(shareListener)
        shareRevealController = DobSlideController(shareButton)

        startButton = RsButton()
        startButton.layoutLocked = false
        startButton.name = "game-button"
        startButton.labelText = Localizer.localize("Start")
        startButton.clicked.add(Listener<RsButton> { startGame() })
        startRevealController = DobSlideController(startButton)
        bottomLeftGroup = UiBox()
        bottomLeftGroup.name = "bottomLeft"
        val fontStyle = getRenderSettings().requireRootControl.mediumFontStyle
        val scoreLabel = LabelFactory.create(fontStyle)
        scoreLabel.isInteractive = false
        scoreLabel.text = "0"
        scoreLabel.name = "score"
        scoreLabel.alignment = 0
        scoreLabel.multColor = 0xffffff
        this.scoreLabel = scoreLabel
        bottomLeftGroup.addChild(this.scoreLabel)
        val margin = 8 * uiScale
        var x = 0f
        var h = 0f
        var spinningBalls = ArrayList<ImageHolder>()
        for (i in 0..2) {
            val holder = ImageHolder()
            val backgroundImage = TextureSprite(assetLoader.getRegion("soccer-ball"))
            // The pivot is set to the texture centre, dividing by the current scale so it is in
            // unscaled units, before the icon is shrunk to 0.4.
            backgroundImage.pivotX = backgroundImage.width/2/backgroundImage.scale
            backgroundImage.pivotY = backgroundImage.height/2/backgroundImage.scale
            backgroundImage.scale = 0.4f
            val w = backgroundImage.width
            h = backgroundImage.height
            spinningBalls.add(holder)
            backgroundImage.x = x + w / 2
            // Icons sit in a row below the score label, spaced by margin, each placed by its
            // centre because of the centred pivot.
            backgroundImage.y = this.scoreLabel.height + h / 2 + margin
            var rsi = Random.Default
            backgroundImage.rotation = (rsi.nextFloat() * 2 * Math.PI).toFloat()
            x += w + margin
            bottomLeftGroup.addChild(backgroundImage)
            holder.image = backgroundImage
            // Spin speed falls between 0.001 and 0.0015 per ms, so a 16 ms step turns an icon
            // 0.016 to 0.024.
            holder.alpha = rsi.nextFloat() * 0.0005f + 0.001f
        }
        this.spinningBalls = spinningBalls.toTypedArray()
        // Group height is label + margin + icon height + margin, so onValidate can pin the group's
        // bottom to the screen bottom.
        bottomLeftGroup.setSize(150 * uiScale, this.scoreLabel.height + margin + h + margin)
        updateBallIndicators()
        addChild(bottomLeftGroup)
        highScoreLabel = LabelFactory.create(fontStyle)
        highScoreLabel.isInteractive = false
        highScoreLabel.text = ""
        highScoreLabel.name = "score"
        highScoreLabel.alignment = 0
        highScoreLabel.multColor = 0xffffff
        highScoreLabel.scale = 0.6f
        addChild(highScoreLabel)
    }

    /**
     * Popups start from the centre of the current bounds, so callers should create them after
     * layout.
     */
    private fun createMessagePopup(): HeroAnimator {
        val result = HeroAnimator(getRenderSettings().requireRootControl, this)
        result.setStartX(width / 2)
        result.setStartY(height / 2)
        return result
    }

    /**
     * Runs from a posted task, so the view may already be disposed when it executes.
     */
    private fun stopAsync() {
        if (isDisposed) return
        view.stageHost.stop()
    }

    /**
     * Skips resuming while the window is paused, so a late post does not restart a hidden stage.
     */
    private fun startAsync() {
        if (isDisposed) return
        if (view.window.isPaused()) return
        view.stageHost.resume()
    }

    /**
     * Logs the reached level before it is reset to 1. A new high score is stored in the field at
     * once and persisted later via a posted task.
     */
    private fun endGame() {
        gameOver = true
        val map = HashMap<String, String>()
        map["level"] = "" + progression.getLevel()
        Analytics.logEvent("game_football_lost", map)
        progression.setLevel(1)
        val score = score
        if (score > highScore) {
            highScore = score
            Clock.threadController.post { saveHighScore() }
        }
        val popup = createMessagePopup()
        popup.setDuration(2000)
        popup.getHero().text = Localizer.localize("Game Over")
        popup.start()
        highScoreLabel.text = Localizer.localize("High Score") + " " + highScore
        // A high score of 0 means nothing has been recorded, so the label stays hidden.
        val isHighScore = highScore != 0L
        highScoreLabel.isVisible = isHighScore
        if (isHighScore) {
            val padding = 4 * uiScale
            highScoreLabel.x = width / 2
            highScoreLabel.y = height - padding
            highScoreLabel.pivotX = highScoreLabel.width/2
            highScoreLabel.pivotY = highScoreLabel.height
        }
        foot.enabled = false
        // Mode 2 is used when sliding a control away and mode 1 when sliding it in, matching
        // startGame's reverse sequence.
        footRevealController.mode = 2
        footRevealController.slide()
        // Start and Share are not added in init, so they are attached on the first game over and
        // reused afterwards.
        if (startButton.parent == null) addChild(startButton)
        startButton.invalidate()
        if (shareButton.parent == null) addChild(shareButton)
        shareButton.invalidate()
        startButton.refresh(); shareButton.refresh()
        // Layout runs here so the newly attached buttons are positioned before their slide-in
        // starts.
        onValidate()
        shareRevealController.mode = 1
        shareRevealController.slide()
        startRevealController.mode = 1
        startRevealController.slide()
    }

    /**
     * Persists the high score. The one-time prize needs a score above 100, a free license and
     * premium enabled; isPrizeGranted is set before the dialog so a later call cannot grant it
     * again.
     */
    private fun saveHighScore() {
        val options = GameOptions.Football
        options.highScore = highScore
        if (score > 100L) {
            val licenseManager = YoModel.licenseManager
            if (licenseManager.isFree && CoreModel.isPremiumEnabled() && !options.isPrizeGranted) {
                options.isPrizeGranted = true
                licenseManager.resetTrialStart()
                showWinDialog()
            }
        }
    }

    private fun onTouchDown(e: PointerEvent) {
        e.consumed = true
        moveFoot(e)
    }

    private fun onTouchUp(ev: PointerEvent) {
    }

    private fun onTouchDrag(e: PointerEvent) {
        moveFoot(e)
    }

    /**
     * Converts the pointer to local coordinates and offsets it by fractions of
     * FeatureFlags.getScale() so the shoe sits up and left of the finger.
     */
    private fun moveFoot(e: PointerEvent) {
        val p = Vec2(e.x, e.y)
        globalToLocal(p, p)
        if (!foot.touchable) return
        var x = p.values[0] - FeatureFlags.getScale()*0.1f
        var y = p.values[1] - FeatureFlags.getScale()*0.4f
        // clip
        x = min(max(x, foot.sprite.width*0.25f), width - foot.sprite.width*0.25f)
        y = min(max(y, 0f), height - foot.sprite.height*0.25f)
        foot.moveTo(x, y)
        // Dragging the foot to the very top (y below 0.5) releases the current ball.
        if (ball != null && foot.position.values[1] < 0.5) {
            ball!!.release()
        }
    }

    /**
     * Builds the prize dialog and appends the reward line only for free licenses with premium
     * enabled.
     */
    private fun showWinDialog() {
        val popup = view.stageHost.popup
        popup.title = Localizer.localize("Football")
        popup.message = """
            ${Localizer.localize("You won!")}
            
            """.trimIndent()
        if (YoModel.licenseManager.isFree && CoreModel.isPremiumEnabled()) {
            val denyDays = 7
            val format = Localizer.format("No advertising for {0} days", denyDays.toString())
            popup.message = """${popup.message}
${Localizer.localize("Your reward")} - $format"""
        }
        popup.addButton(PopupButton(Localizer.localize("OK")))
        popup.show()
    }

    /**
     * Builds a share text with the stored high score and a download link. stageHost.share is
     * called only when FeatureFlags.isShareSupported() returns false.
     */
    private fun shareScore() {
        var message = "⚽ " + Localizer.localize("Football") +
                ", " +
                Localizer.localize("High Score") +
                ": " +
                highScore +
                ", #" +
                Localizer.localize("YoWindow Weather") +
                " " +
                StoreUtil.getShortDownloadFreeUrl()
        if (!FeatureFlags.isShareSupported()) {
            view.stageHost.share(Localizer.localize("YoWindow Weather"), message)
        }
    }

    /**
     * Creates a centred-pivot ball at the top middle, shifted by 1% of the width to a random side
     * (width 1000 gives x 490 or 510), and gives it the current level's wind.
     */
    private fun spawnBall() {
        val atlas = LandscapeStage.getInstance().requireRoot
        val image = TextureSprite(atlas.getRegion("soccer-ball"))
        image.pivotX = image.width/2/image.scale
        image.pivotY = image.height/2/image.scale
        val ball = KickableBall(this, image)
        image.isInteractive = false
        ball.halfWidth = image.width / 2
        ball.halfHeight = image.height / 2
        // randomize
        var dx = width * 0.01f
        if (Random.nextFloat() < 0.5f) dx = -dx
        ball.setStartX(width / 2 + dx)
        ball.setStartY(0f)
        addChild(ball.sprite)
        ball.wind = progression.wind
        this.ball = ball
    }

    /**
     * Resets score, lives and high-score announcement, and swaps Start and Share out for the foot.
     * The first ball arrives through nextBallTime one second later, not immediately.
     */
    private fun startGame() {
        gameOver = false
        highScoreAnnounced = false
        score = 0L
        updateScoreText()
        val popup = createMessagePopup()
        popup.getHero().text = Localizer.localize("Start")
        popup.start()
        lives = 3
        updateBallIndicators()
        highScoreLabel.isVisible = false
        shareRevealController.mode = 2
        shareRevealController.slide()
        startRevealController.mode = 2
        startRevealController.slide()
        // The foot starts at bottom centre, one sprite height above the bottom edge.
        foot.moveTo(width/2, height - foot.sprite.height)
        foot.enabled = true
        footRevealController.mode = 1
        footRevealController.slide()
        nextBallTime = Clock.now() + 1000
    }

    /**
     * Routes pointer actions to the touch handlers; only down marks the event consumed.
     */
    private val motionListener = Listener<PointerEvent> { event ->
        event.handled = false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> onTouchDown(event)
            MotionEvent.ACTION_UP -> onTouchUp(event)
            MotionEvent.ACTION_MOVE -> onTouchDrag(event)
        }
    }

    /**
     * dt is in milliseconds; the ball advances first, then any due spawn happens, then the visible
     * icons spin.
     */
    private fun updateFrame(dt: Long) {
        val ball = this.ball
        if (ball != null) {
            ball.update(dt)
        }
        val nextBallTime = nextBallTime
        // nextBallTime is cleared before spawning so a single due time produces exactly one ball.
        if (nextBallTime != -1L && nextBallTime < Clock.now()) {
            this.nextBallTime = -1
            spawnBall()
        }
        var i = 0
        val n = spinningBalls.size
        while (i<n) {
            val h = spinningBalls[i]
            if (h.image.isVisible) {
                h.image.rotation += h.alpha*dt
            }
            i++
        }
    }

    /**
     * Rebuilds elapsed time from the clock. Gaps over 250 ms, such as after a pause, count as one
     * 16 ms step. Longer gaps are split: dt 50 gives count round(3.125) = 3 and dt2 = 50/3 = 16 by
     * integer division, so 2 ms are dropped.
     */
    private val timerListener = Listener<Timer> { event ->
        // reconstruct delta time
        val now = Clock.now()
        var dt = now - lastTime
        lastTime = now
        if (dt > 250) dt = 16
        if (dt <= 16) {
            updateFrame(dt)
        } else {
            val count = (dt/16).toFloat().roundToInt()
            val dt2 = dt/count
            for (i in 0 until count) {
                updateFrame(dt2)
            }
        }
    }

    /**
     * Icon i is visible when i < lives - 1: 3 lives shows icons 0 and 1, and 1 life shows none.
     */
    private fun updateBallIndicators() {
        for (i in 0..2) spinningBalls[i].image.isVisible = i < lives - 1
    }

    private fun updateScoreText() {
        scoreLabel.text = "" + score
    }

    /**
     * Stops the host stage when threading is enabled, halts and detaches the timer and pointer
     * listener, and slides any remaining ball out of this box.
     */
    override fun onStop() {
        startButton.clicked.remove(exitListener)
        shareButton.clicked.remove(exitListener)
        exitButton.clicked.remove(exitListener)
        if (FeatureFlags.isThreadingEnabled) {
            Clock.threadController.post { stopAsync() }
        }
        timer.stop()
        timer.onTick.remove(timerListener)
        onMotion.remove(motionListener)
        ball?.let {
            val slider = DobSlideController(it.sprite)
            slider.box = this
            slider.mode = 2
            slider.slide()
        }
    }

    private inner class ExitListener : Listener<RsButton> {
        override fun onEvent(id: RsButton) {
            stop()
        }
    }

    /**
     * Logs the start, shows a 5-second goal popup, and starts the timer. lastTime is reset just
     * before the timer starts so the first tick's dt is small.
     */
    override fun onStart() {
        val fields = HashMap<String, String>()
        fields["action"] = "start"
        Analytics.logEvent("game_football", fields)
        if (FeatureFlags.isThreadingEnabled) {
            Clock.threadController.post { startAsync() }
        }
        val scale = getRenderSettings().scale
        var atlas = LandscapeStage.getInstance().requireRoot
        val popup = createMessagePopup()
        popup.setEndScale(3f)
        popup.setDuration(5000)
        popup.getHero().text = Localizer.format("Score {0} points", "100")
        popup.start()
        background.alpha = 0.4f
        onMotion.add(motionListener)
        timer = Timer(16L)
        lastTime = Clock.now()
        timer.onTick.add(timerListener)
        timer.start()
        // The shoe is created here rather than in init, so foot and footRevealController are only
        // valid after onStart.
        var shoe = atlas.getRegion("soccer-shoe")
        val shoeImage = TextureSprite(shoe)
        shoeImage.isInteractive = false
        addChild(shoeImage)
        foot = FootKicker(this, shoeImage)
        foot.kickOffset = 15 * scale
        shoeImage.pivotX = shoeImage.width/2/shoeImage.scale
        // The pivot's y is kickOffset (15 × render scale) down from the shoe's top, so moveTo
        // positions that kick point.
        shoeImage.pivotY = foot.kickOffset
        footRevealController = DobSlideController(foot.sprite)
        // Loads the persisted high score so endGame and onGoalScored compare against it.
        highScore = GameOptions.Football.highScore
        updateScoreText()
        spawnBall()
        // Registering the controllers in children2 ties them to this runner's lifecycle.
        exitButton.let { children2.add(DobSlideController(it)) }
        bottomLeftGroup.let { children2.add(DobSlideController(it)) }
        highScoreLabel.let { children2.add(DobSlideController(it)) }
        children2.add(footRevealController)
        children2.add(startRevealController)
        children2.add(shareRevealController)
    }

    /**
     * Removes whichever ball is currently stored in the field. After game over, misses cost no
     * life.
     */
    fun onBallMissed(ball: KickableBall) {
        val ball = this.ball
        if (ball != null) {
            ball.dispose()
            removeChild(ball.sprite)
            this.ball = null
        }
        if (gameOver) return
        lives--
        updateBallIndicators()
        val soundId = if (lives > 0) {
            // Picks gasp sound 1 or 2 at random while lives remain; the last life plays the ouch
            // sound.
            val index = 1 + (Random.nextFloat() * 2).toInt()
            "man_gasp-0$index"
        }
        else "bus_ouch"
        playSound(soundId, 1f, 0f)
        // With lives left the next ball comes one second later; otherwise the round ends.
        if (lives > 0) {
            nextBallTime = Clock.now() + 1000
        } else {
            endGame()
        }
    }

    /**
     * The popup message has a priority: 100 points gives the win message and an analytics event;
     * otherwise the first time this round that a nonzero high score is beaten gives the high-score
     * message.
     */
    fun onGoalScored() {
        score++
        var message: String? = null
        if (score == 100L) {
            message = Localizer.localize("You won!")
            val fields = HashMap<String, String>()
            fields["action"] = "prize_score"
            Analytics.logEvent("game_football", fields)
        } else if (score > highScore && highScore != 0L && !highScoreAnnounced) {
            highScoreAnnounced = true
            message = Localizer.localize("High Score")
        }
        updateScoreText()
        // Every 10 points raises the level and applies its wind to the live ball. If no message
        // was chosen, the popup shows the score, such as "20". At 100 the win message is kept.
        if (score % 10 == 0L) {
            if (message == null) message = "" + score
            progression.setLevel(progression.getLevel() + 1)
            // Requires a live ball at this point, or it throws.
            val ball = this.ball ?: throw IllegalStateException("Required value was null.")
            ball.wind = progression.wind
        }
        if (message != null) {
            val popup = createMessagePopup()
            popup.setEndScale(5f)
            popup.getHero().text = message
            popup.start()
            playSound("bus_applause", 1f, 0f)
        }
    }

    /**
     * Buttons are rounded to whole pixels and pushed below the top inset. Each layout pass also
     * resets the foot to bottom centre.
     */
    override fun onValidate() {
        background.setSize(width, height)
        val padding = 8F
        val topInset = view.insets.top
        exitButton.x = (padding * uiScale).roundToInt().toFloat()
        exitButton.y = (padding * uiScale + topInset).roundToInt().toFloat()
        shareButton.invalidate()
        shareButton.x = (width - shareButton.width - padding * uiScale).roundToInt().toFloat()
        shareButton.y = (topInset + padding * uiScale).roundToInt().toFloat()
        startButton.x = width / 2 - startButton.width / 2
        startButton.y = height - startButton.height - 40 * uiScale
        bottomLeftGroup.x = 10 * uiScale
        bottomLeftGroup.y = height - bottomLeftGroup.height
        val padding1 = 4 * uiScale
        highScoreLabel.x = width / 2
        highScoreLabel.y = height - padding1
        highScoreLabel.pivotX = highScoreLabel.width/2
        highScoreLabel.pivotY = highScoreLabel.height
        foot.moveTo(width/2, height - foot.sprite.height)
    }

    /**
     * Returns silently without a sound pool. Pan maps x from 0..width to -1..1 (x = width/2 gives
     * 0), and NaN x plays centred.
     */
    fun playSound(name: String, volume: Float, x: Float) {
        val soundPool = view.screen.landscapeContext.soundPool ?: return
        // calculate horizontal panning
        var pan = 0f
        if (!java.lang.Float.isNaN(x)) pan = (x / width) * 2 - 1
        var volume = volume
        volume *= 1
        soundPool.playSound("core/$name", volume, pan, 0)
    }
}
