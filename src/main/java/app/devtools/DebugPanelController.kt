/*
 * Builds a developer panel of round buttons on the landscape HUD and routes each button to a sound
 * preview, a playback toggle or a key sent to the landscape. scheduleAttach subscribes
 * optionsListener to option changes and evaluates visibility once. Each later change reposts
 * toggleDebugPanel, which hops to the screen's thread controller before updateDebugPanel creates
 * the panel lazily or hides it. The panel and the sound pool are created together on first show
 * and kept afterwards, so hiding only flips visibility. index is shared by the sound buttons and
 * picks which numbered effect plays.
 */
package app.devtools

import app.util.CacheBuster
import app.geometry3.HorizontalLayout
import app.geometry3.LayoutConfig
import app.sound.SoundFactory
import app.sound.SoundPool2
import app.task2.AppWindow
import app.ui.control.RsButton
import app.util.Clock
import app.util.DeferredTask
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.p
import rs.lib.mp.ui.LayoutContainer
import theme.attributes.HostView
import app.landscape4.LandscapeView3 as LandscapeNest
import app.landscape4.LandscapeView2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class DebugPanelController(private val rootView: HostView) {
    /**
     * Debug panel with buttons that play sound effects, toggle landscape playback and send keys to the landscape.
     */
    var debugPanel: LayoutContainer? = null
        /**
         * Null until the panel is first shown, and still set after it is hidden, so a later show
         * reuses the same container.
         */
        private set
    /**
     * Stays within 1..maxIndex inclusive, because incrementIndex and decrementIndex wrap it at
     * both ends.
     */
    private var index = 1
    private val effectName = "thunder"
    private val maxIndex = 5
    /**
     * Created together with the panel, so before the first show playEffect plays nothing because
     * of the safe call.
     */
    private var effectsLayer: SoundPool2? = null
    private val mainController: AppWindow
        get() = rootView.window

    val landscape3: LandscapeView2
        get() {
            return rootView.screen.landscape
        }


    private fun pressA() {
        showEffect()
    }

    private fun pressS() {
        showCoreEffect()
    }

    private fun incrementIndex() {
        index++
        if (index > maxIndex) {
            index = 1
        }
        showEffect()
    }

    private fun togglePlay() {
        // The cast assumes the landscape's parent is a LandscapeNest, and any other parent throws
        // ClassCastException.
        val nest = landscape3.parent as LandscapeNest
        nest.setPlay(!nest.isPlay())
    }

    private fun decrementIndex() {
        index--
        if (index < 1) {
            // Wraps backward: from 1 a decrement gives 0, which becomes 5.
            index = maxIndex
        }
        showEffect()
    }


    private fun pressQ() {
        sendKey("q")
    }

    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            // Posting moves the visibility check out of the options event callback and onto the
            // root view's thread.
            rootView.thread.post {
                toggleDebugPanel()
            }
        }
    }

    private fun toggleDebugPanel() {
        val rootView = rootView.screen
        // The panel is shown only when the debug option and MpLogger.rd are both true, and either
        // being false hides it.
        val rd = DebugOptions.isPanelVisible && isRelease
        rootView.threadController.post {
            updateDebugPanel(rd, rootView)
        }
    }

    private fun updateDebugPanel(
        rd: Boolean,
        landscapeHud: LandscapeHud
    ) {
        var debugPanel = debugPanel
        if (rd) {
            // On the first show the panel, the sound pool and the HUD child are created once, and
            // later shows only set isVisible.
            if (debugPanel == null) {
                debugPanel = createDebugPanel()
                this.debugPanel = debugPanel
                effectsLayer = SoundFactory.createPool(mainController.soundManager)
                landscapeHud.hud.addChild(debugPanel)
            }
            debugPanel.isVisible = true
            // Validation is scheduled after both showing and hiding, so the HUD lays itself out
            // again after the visibility change.
            landscapeHud.scheduleValidation()
            return
        }
        // There is nothing to hide if the panel was never created.
        if (debugPanel == null) {
            return
        }
        debugPanel.isVisible = false
        landscapeHud.scheduleValidation()
    }

    private fun sendKey(key: String) {
        // The landscape action runs later through the thread queue, not inside the click handler.
        rootView.thread.enqueue(object : DeferredTask {
            override fun run() {
                landscape3.applyAction(key)
            }
        }::run)
    }

    private fun showEffect() {
        val effect = "yolib/$effectName"
        // For index 3 this plays "yolib/thunder-" followed by formatNumber(3) and "11". The core
        // variant uses the "core/" prefix and drops the "11" suffix.
        playEffect("$effect-${CacheBuster.formatNumber(index)}11", 1f, 0f)
    }

    private fun showCoreEffect() {
        val effect = "core/$effectName"
        playEffect("$effect-${CacheBuster.formatNumber(index)}", 1f, 0f)
    }

    private fun playEffect(effect: String, vol: Float, pan: Float) {
        p(effect)
        // Every effect plays at full volume and centre pan, with 0 as the last argument.
        effectsLayer?.playSound(effect, vol, pan, 0)
    }

    private fun pressW() {
        sendKey("w")
    }

    private fun pressE() {
        sendKey("e")
    }

    private fun createButton(action: () -> Unit): RsButton {
        val result = RsButton()
        result.setSkinName("round-button")
        result.initialize()
        result.setSkinAlign(1)
        // The listener ignores the button it receives and only calls the given action.
        result.clicked.add(object : ChangeListener<RsButton> {
            override fun onEvent(value: RsButton) {
                action()
            }
        })
        return result
    }

    private val isRelease: Boolean
        get() = MpLogger.rd


    private fun createDebugPanel(): LayoutContainer {
        val ls = rootView.stage.buffers

        val scale = ls.scale
        var layoutConfig = LayoutConfig()
        layoutConfig.setAlign(7)
        val result = LayoutContainer(layoutConfig)
        result.name = "Debug Panel"
        // Spacing scales with the buffer scale, so at scale 2 the gap is 10 and the padding is 8.
        val gap = (5 * scale)
        val buttonGap = (4 * scale)
        var rootLayoutConfig = HorizontalLayout()
        rootLayoutConfig.setGap(gap)
        rootLayoutConfig.setPadding(buttonGap)
        rootLayoutConfig.setAlign(7)
        val panel = LayoutContainer(rootLayoutConfig)
        // The first row holds the two sound buttons, the index down and up buttons and the play
        // toggle, and the second row below it holds the three key buttons.
        result.addChild(panel)
        var button = createButton(::pressA)
        button.ensureLabel().setText("a")
        panel.addChild(button)

        button = createButton(::pressS)
        button.ensureLabel().setText("b")
        panel.addChild(button)
        button = createButton(::decrementIndex)
        button.ensureLabel().setText("c")
        panel.addChild(button)
        button = createButton(::incrementIndex)
        button.ensureLabel().setText("d")
        panel.addChild(button)
        button = createButton(::togglePlay)
        button.ensureLabel().setText("p")
        panel.addChild(button)
        rootLayoutConfig = HorizontalLayout()
        rootLayoutConfig.setGap(gap)
        rootLayoutConfig.setPadding(buttonGap)
        rootLayoutConfig.setAlign(7)
        val panel2 = LayoutContainer(rootLayoutConfig)
        result.addChild(panel2)
        button = createButton(::pressQ)
        button.setLabelText("q")
        panel2.addChild(button)
        button = createButton(::pressW)
        button.setLabelText("w")
        panel2.addChild(button)
        button = createButton(::pressE)
        button.setLabelText("e")
        panel2.addChild(button)
        return result
    }

    fun scheduleAttach() {
        // Registration runs on the clock's thread controller, and toggleDebugPanel applies the
        // current options at once instead of waiting for the next change.
        Clock.threadController().post {
            YoModel.options.onChange.add(optionsListener)
            toggleDebugPanel()
        }
    }

    fun scheduleDetach() {
        Clock.threadController().post {
            YoModel.options.onChange.remove(optionsListener)
        }
        // dispose runs immediately, while the listener removal is posted and happens later.
        effectsLayer?.dispose()
    }
}
