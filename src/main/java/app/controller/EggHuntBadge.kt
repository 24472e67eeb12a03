package app.controller

import i18n.Localizer
import text.LabelFactory
import text.TextField
import config.FeatureFlags
import app.time.Timer
import app.dpi.LandscapeStage
import app.store.CoreModel
import display.ShadowStyle
import app.track.TapListener
import app.util.Clock
import header.PopupMenu
import message.MessageBuilder
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.ui.ButtonItem
import theme.attributes.HostView
import analytics.Analytics
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

class EggHuntBadge(private val view: HostView) : ControllerBase() {
    private var visible = false
    private var missingEggs = 0
    /**
     * Lazy so the landscape model is read only when the counter is first touched, which the
     * constructor does.
     */
    private val counterLazy = lazy {
        val landscapeModel = view.screen.landscapeContext
        EggHighlight(landscapeModel.environment.ticker)
    }

    private val touchListener = object : TapListener.TapHandler {
        override fun onTap(e: PointerEvent) {
            // With every egg found, a tap offers to restart the hunt instead of giving a hint.
            if (missingEggs == 0) {
                Clock.threadController().enqueue {
                    showRestartDialog()
                }
                return
            }
            val landscapeId = view.screen.landscape.requireInfo().id
            val eggModel = view.screen.landscapeContext.eggHuntModel
            val missing = eggModel.findNextMissingEgg(landscapeId)
            // A missing egg in another landscape points to that landscape's button; otherwise an
            // alert names where to look.
            if (missing != null && missing.landscapeId != landscapeId) {
                scheduleHintForLandscape()
            } else {
                scheduleNextEggHint()
            }
        }
    }

    private val touchTracker = TapListener()

    private val eggIcon: TextureSprite
    private val label: TextField
    private val thresholdListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }
    private val enabledListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }
    private val timer: Timer
    private val timerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            // The timer fires once after 30 seconds without progress and switches on the highlight
            // as a nudge.
            counter.isActive = true
        }
    }
    private val changeListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            val eggModel = getEggModel()
            val missing = eggModel.findMissingEggsCount()
            // Only a change in the missing count resets the timer and counter; other model changes
            // are ignored.
            if (missingEggs == missing) return
            missingEggs = missing
            timer.stop()
            if (missing != 0) {
                restartTimer()
            }
            counter.isActive = false
            if (missing != 0) {
                // A count of 15 is treated as the first egg having been found and is logged once.
                if (missing == 15) {
                    Clock.threadController().post {
                        val data = HashMap<String, String>()
                        data["action"] = "firstEggFound"
                        Analytics.logEvent("eggHunt", data)
                    }
                }
            } else {
                Clock.threadController().post {
                    // Finishing the hunt resets the trial start before showing the completion
                    // message.
                    YoModel.licenseManager.resetTrialStart()
                    showCompletion()
                    val data = HashMap<String, String>()
                    data["action"] = "complete"
                    Analytics.logEvent("eggHunt", data)
                }
            }
            updateVisibility()
        }
    }
    private val foundListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            val landscapeId = view.screen.landscape.requireInfo().id
            val eggModel = view.screen.landscapeContext.eggHuntModel
            val missing = eggModel.findNextMissingEgg(landscapeId)
            if (missing != null && missing.landscapeId != landscapeId) {
                scheduleHintForLandscape()
            }
        }

    }
    val counter: EggHighlight
        get() = counterLazy.value

    init {
        val atlas = LandscapeStage.getInstance().requireRoot
        val scale = view.stage.buffers.density
        // Badge is a square of 48 units scaled by the platform UI scale.
        setMinWidth(48f * FeatureFlags.getScale())
        setMinHeight(getMinWidth())
        val egg = TextureSprite(atlas.getRegion("egg"))
        val eggScale = scale * if (FeatureFlags.isLargeScreen) 0.34f else 0.2f
        egg.scaleX = eggScale
        egg.scaleY = eggScale
        eggIcon = egg
        addChild(eggIcon)

        val skinItem = view.stage.buffers.requireRootControl
        val textField = LabelFactory.create(skinItem.mediumFontStyle)
        textField.setText("?")
        textField.align = 0
        val shadowStyle = ShadowStyle(0x888888, 0.8f)
        shadowStyle.dx = 2f
        shadowStyle.dy = 2f
        textField.setShadow(shadowStyle)
        addChild(textField)
        label = textField

        addChild(counter.getSprite())
        // The highlight sprite is scaled to match the egg icon so it overlays it exactly.
        counter.getSprite().scaleX = eggIcon.scale
        counter.getSprite().scaleY = eggIcon.scale
        counter.isActive = false
        // Timer is created with 16 and 1 but restartTimer() sets the period to 30000 before each
        // start.
        timer = Timer(16, 1)
        timer.onTick.addListener(timerListener)
        this.isInteractive = true
        touchTracker.attach(this, touchListener)
        view.momentSession.session.dayTimer.onTick.addListener(thresholdListener)
        getEggModel().onChange.add(enabledListener)
    }

    private fun getEggModel(): EggHuntModel {
        return view.screen.landscapeContext.eggHuntModel
    }

    private fun findNextMissingLandscapeId(): String? {
        val landscapeId = view.screen.landscape.requireInfo().id
        val eggModel = view.screen.landscapeContext.eggHuntModel
        val missing = eggModel.findNextMissingEgg(landscapeId)
        if (missing == null) return null
        return missing.landscapeId
    }

    private fun scheduleHintForLandscape() {
        // Callers must only use this when a missing egg exists; with none, checkNotNull throws.
        val nextLandscape = checkNotNull(findNextMissingLandscapeId())
        Clock.threadController().post {
            // ":(" is shown when the landscape id is not in the landscape collection.
            val text = buildHintText(nextLandscape) ?: ":("
            // The popup is built in a second post after the hint text is computed.
            threadController.post {
                val hud = view.screen
                val menu = PopupMenu(hud.landscapeButton, null)
                menu.setLabelText(text)
                menu.show()
            }
        }
    }

    private fun scheduleNextEggHint() {
        val nextLandscape = checkNotNull(findNextMissingLandscapeId())
        Clock.threadController().post {
            val hint = buildHintText(nextLandscape) ?: ":("
            showHintMessage(hint)
        }
    }

    private fun buildHintText(s: String): String? {
        val landscapeInfo = LandscapeInfoCollection.getOrNull(s)
        if (landscapeInfo == null) return null
        val name = checkNotNull(landscapeInfo.manifest.name)
        return Localizer.format("Look for eggs in {0} landscape", Localizer.translate(name))
    }

    private fun showHintMessage(s: String) {
        val dialog = view.getDialogs().createAlert()
        dialog.setTitle(Localizer.translate("Idea"))
        dialog.setMessage(s)
        dialog.show()
    }

    private fun showCompletion() {
        val builder: MessageBuilder
        var text = ("\n" +
                "            ${Localizer.translate("Good job.")}\n" +
                "            \n" +
                "            ").trimIndent()
        if (YoModel.licenseManager.isFree && CoreModel.isPremiumEnabled()) {
            var reward = Localizer.translate("Your reward")
            // The ad-free reward line is added only for free users when premium is enabled.
            reward += " - " + Localizer.format("No advertising for {0} days", "7")
            text += "\n$reward"
        }
        builder = view.getDialogs().createMessage()
        builder.setTitle(Localizer.translate("You have found all the eggs!"))
        builder.text = text
        builder.setTag("egg_hunt_welcome")
        builder.show()
    }

    private fun showRestartDialog() {
        val dialog = view.getDialogs().createAlert()
        dialog.setTitle(Localizer.translate("Easter egg hunt"))
        dialog.setMessage(Localizer.translate("Play again?"))
        dialog.addButton(ButtonItem(Localizer.translate("Yes"), {
            val data = HashMap<String, String>()
            data["action"] = "restart"
            Analytics.logEvent("eggHunt", data)
            // Restart is skipped if the app was disposed while the dialog was open.
            threadController.post {
                if (!view.isDisposing) {
                    view.screen.landscapeContext.eggHuntModel.restart()
                }
            }
        }))
        dialog.show()
    }

    private fun restartTimer() {
        timer.reset()
        timer.setDelay(30000)
        timer.start()
    }

    private fun updateVisibility() {
        val enabled = getEggModel().isEnabled
        // onVisibilityChange fires only on an actual change, keyed on the toolbar egg hunt item
        // being enabled.
        if (visible != enabled) {
            visible = enabled
            onVisibilityChange.dispatch(BadgeEvent(this))
        }
        val textField = label
        // The count label hides at zero, so a completed hunt shows only the egg.
        val textVisible = missingEggs != 0
        textField.isVisible = textVisible
        if (textVisible) {
            textField.setText(missingEggs.toString())
        }
        scheduleUpdate()
    }

    override fun isBadgeVisible(): Boolean {
        return visible
    }

    override fun doDispose() {
        view.momentSession.session.dayTimer.onTick.removeListener(thresholdListener)
        getEggModel().onChange.remove(enabledListener)
        touchTracker.detach()
        super.doDispose()
    }

    override fun start() {
        updateVisibility()
    }

    override fun doStageAdded() {
        val eggModel = getEggModel()
        // Model listeners are tied to stage presence so a detached badge does not react to egg
        // changes.
        eggModel.onChange.addListener(changeListener)
        eggModel.onEggFound.addListener(foundListener)
        // Missing count is reloaded here because changes made while off stage were not observed.
        missingEggs = eggModel.findMissingEggsCount()
        if (missingEggs != 0) {
            restartTimer()
        }
        updateVisibility()
    }

    override fun doStageRemoved() {
        val eggModel = getEggModel()
        eggModel.onChange.removeListener(changeListener)
        eggModel.onEggFound.removeListener(foundListener)
        counter.isActive = false
        // Stopping the timer stops a pending nudge from lighting the counter while off stage.
        timer.stop()
    }

    override fun onRedraw() {
        val scale = requireStage().buffers.density
        eggIcon.x = 0f
        eggIcon.y = -2.5f * scale
        val gap = scale * 0
        label.x = eggIcon.width + gap
        // Label and counter are vertically centred on the egg icon, which is raised by 2.5 density
        // units.
        label.y = eggIcon.y + eggIcon.height / 2 - label.height / 2
        val counterSkin = counter.getSprite()
        counterSkin.x = eggIcon.x
        counterSkin.y = eggIcon.y + eggIcon.height / 2 - counterSkin.getHeight() / 2
        setSize(eggIcon.width + gap + label.width, eggIcon.height)
        super.onRedraw()
    }

    companion object
}
