/*
 * Shows a clickable performance readout: FPS alone in compact mode, or also renderer batch figures
 * and memory totals. A listener on the renderer's frame-end signal polls fps after each frame and
 * rebuilds the text only when the value changes. Clicks log memory info through p, and change
 * events ask a parent RsControl to schedule an update. All listeners are attached when the monitor
 * reaches the stage and removed when it leaves; updateText requires the stage.
 */
package app.ui.control

import config.FeatureFlags
import kotlin.math.floor
import rs.core.event.ChangeListener
import rs.core.event.ItemSource
import rs.lib.mp.pixi.Stage2 as Renderer
import rs.core.event.SignalListener
import rs.core.p

class NanoMonitor : RsButton()  {
  private var compact = false
  private var lastFps = 0
  private var title = "NanoMonitor"
  private val memoryListener = MemoryListener()
  private val rendererListener = SignalListener { checkFpsChanged() }
  private val refreshListener = object : ChangeListener<Any?> {
    override fun onEvent(value: Any?) {
      updateText()
    }
  }
  private val parentListener = object : ChangeListener<ItemSource> {
    override fun onEvent(value: ItemSource) {
      val parent = parent
      if (parent != null && parent is RsControl) {
        parent.scheduleUpdate()
      }
    }
  }

  init {
    this.isInteractive = true
    this.name = "nano-monitor"

  }


  override fun doStageAdded() {
    super.doStageAdded()
    this.changeEvent.addListener(parentListener)
    requireStage().renderer.onFrameEnd.add(rendererListener)
    this.clicked.addListener(memoryListener)
    updateText()
  }

  override fun doStageRemoved() {
    this.changeEvent.removeListener(parentListener)
    requireStage().renderer.onFrameEnd.remove(rendererListener)
    this.clicked.removeListener(memoryListener)
    super.doStageRemoved()
  }

  /**
   * The "Draw count" line shows batchCapacity and the "Quad count" line shows batchCount; FPS
   * shows "?" until a non-zero value has been seen.
   */
  private fun updateText() {
    val renderer : Renderer = requireStage().renderer
    val dc = renderer.batchCapacity
    val qc: Int = renderer.batchCount
    val fps: Int = lastFps
    var text = "FPS " + if (lastFps != 0) "" + fps else "?"

    if (!compact) {
      text += "\n" +
          "Draw count: " + dc + "\n" +
          "Quad count: " + qc + "\n"

      val ff = Runtime.getRuntime()
      // Whole megabytes: total and free are each divided by 1048576 before subtracting, so 256 MB
      // total and 100.5 MB free give 156.
      val usedMb = (ff.totalMemory() / 1048576L).toDouble() - ff.freeMemory() / 1048576L
      val maxMb = (ff.maxMemory() / 1048576L).toDouble()
      text += "Memory: " + floor(usedMb * 100) / 100 + "/" + floor(maxMb * 100) / 100 + " MB" + "\n"
      // Sums texture memory, native heap and JVM total, each in megabytes, then floors the sum.
      text += "Total: " + floor(
        renderer.textureMemoryMb + android.os.Debug.getNativeHeapAllocatedSize() / 1048576L + floor((ff.totalMemory() / 1048576L).toDouble())
      ) * 100 / 100 + " MB"

    }

    this.setLabelText(text);
  }

  override val skinName: String get() = title
  override fun setSkinName(value: String) {
    title = value
  }


  private fun checkFpsChanged() {
    val fps = requireStage().renderer.fps
    if (lastFps != fps) {
      lastFps = fps
      updateText()
    }
  }


  class MemoryListener : ChangeListener<RsButton> {
    override fun onEvent(value: RsButton) {
      p(FeatureFlags.getMemoryInfo())
    }

  }

  companion object
}
