/*
 * Drives scrolling along one axis through a row of equal-size cells, from pointer drags, flicks
 * and scrollTo requests. setContent subscribes motionListener, which routes pointer down, move, up
 * and cancel into onDragBegin, onDragMove and onDragEnd. Moves shift the position with elastic
 * resistance past the ends, and a release starts the animator. On each tick, updateAnimation
 * either pulls velocity toward a snap or pending target with a spring force or lets it decay, then
 * stops at the target and recomputes topIndex. Without right-to-left reversal, position runs from
 * 0 down to getMinPosition(), and every change is announced through onPositionChanged.
 */
package app.ui.control

import config.FeatureFlags
import app.geometry.Vec2
import i18n.Localizer
import report.ErrorReporter
import app.time.Timer
import app.util.Clock
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.ui.FlickScroller

/**
* Scrolling extension.
*/

class ScrollPanel(private val display: DisplayObject) {

	/**
	 * Offset applied when the top index is clamped to one of the ends
	 */
	private var edgeOffset = 0f
	/**
	 * Copied into the handled flag of every motion event while the content is visible.
	 */
	var mouseEnabled = false
	private var topIndex = 0
	private var content: DisplayObjectContainer? = null
	private var dragging = false
	private var movingBackward = false
	/**
	 * Pointer position at the down event, stored as (main axis, cross axis). While it is null,
	 * onDragMove ignores moves.
	 */
	private var dragPoint: Vec2? = null
	private var dragStartTime = 0L
	private var dragOffsetX = 0f
	/**
	 * Assigned in onDragBegin together with dragPoint, so onDragMove never reads it before it is
	 * set.
	 */
	private lateinit var dragStartContentPoint: Vec2
	private var velocity = 0f
	private var springForce = 0f
	private var lastTime = 0L
	private var savedOffset = 0f
	private var savedIndex = 0
	private var hasDragEnd = false
	/**
	 * NaN means no scrollTo target. pendingIndex is -1 when the pending scroll did not come from
	 * scrollToIndex.
	 */
	private var pendingPosition = Float.NaN
	private var pendingIndex = -1

	/* direction specific blocks (dependent on current scroll orientation)*/
	var blockUp = false
	var blockDown = false
	var blockLeft = false
	var blockRight = false
	var reversed = false
	var onPositionChanged = EventDispatcher<Any?>()

	var onIndexChanged = EventDispatcher<Any?>()

	/**
	 * Number of cells a drag may travel on each side of its start cell before snapping; it also
	 * scales the flick threshold in onDragEnd.
	 */
	var pageSize = 0

	/**
	 * The farthest distance a drag can pull content past a bound; 0 clamps it hard at the bound.
	 */
	private var elasticity = 40f
	private var dragIndex = -1
	/**
	 * Snap window computed in onDragBegin as dragIndex ± pageSize, clamped to the valid cells and
	 * swapped when the direction is reversed.
	 */
	private var maxIndex = -1
	private var minIndex = -1

	private var autoSnap = true

	/**
	 * Scrolling orientation, 1 for vertical, any other value for horizontal
	 */
	private var orientation = 2

	private var horizontal = true
	private var position = 0f
	private var itemCount = -1
	private var cellSize = 0f
	private var flickDelay = 0
	private var snapEnabled = true
	/**
	 * Forces the spring branch in updateAnimation even when snapping is disabled; it is cleared
	 * when the motion completes.
	 */
	private var overshoot = false
	private var viewportSizeOverride = 0f
	private var endOffset = 0f
	private var gap = 0f

	/**
	 * Descriptive label
	 */
	private var label: String? = null
	private var onDragStart = EventDispatcher<SwipeGesture>()
	private var onDragEnd = EventDispatcher<Any?>()
	private var onMotionEnd = EventDispatcher<Any?>()
	private val velocityTracker = FlickScroller()
	private val animator = Timer(16)
	/**
	 * Each animator tick advances the animation and asks the stage renderer for a new frame.
	 */
	private val tickListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
		fun onTick(value: Timer) {
			updateAnimation()
			display.stage?.renderer?.requestFrame()
		}

		override fun onEvent(t: Any?) {
			onTick(t as Timer)
		}

	}

	init {
		animator.onTick.add(tickListener)
	}

	/**
	 * A multi-pointer down or move that arrives before a drag has started clears dragPoint, so the
	 * gesture is ignored until the next single-pointer down. A cancel ends the drag even if the
	 * content is hidden.
	 */
	private val motionListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
		fun onMotion(value: PointerEvent) {
			if (value.isCancelAction) {
				onDragEnd(value)
				return
			}
			if (checkNotNull(content).isVisible) {
				value.handled = mouseEnabled
				if ((value.isDownAction || value.isMoveAction)
						&& value.getPointerCount() > 1 && !isDragging()
				) {
					dragPoint = null
					return
				}
				if (value.isDownAction) {
					if (value.getPointerCount() == 1) {
						onDragBegin(value)
					}
				} else if (value.isMoveAction) {
					onDragMove(value)
				} else if (value.isUpAction) {
					onDragEnd(value)
				}
			}
		}

		override fun onEvent(value: Any?) = onMotion(value as PointerEvent)

	}

	/**
	 * Mirrors the drag state into the stage's scroll lock property, but only when the state
	 * changes.
	 */
	private fun setDragging(value: Boolean) {
		if (dragging == value) {
			return
		}
		dragging = value
		display.requireStage().eventDispatcher.getScrollLockProperty().setValue(value)
	}

	private fun updateAnimation() {
		val controlsDirectionReversed = reversed && Localizer.isRtl
		val reversalMultiplier = if (controlsDirectionReversed) 1 else -1
		val now = Clock.now()
		val deltaTime = now - lastTime
		lastTime = now
		val currentPosition = position
		var targetPosition = pendingPosition
		val noTarget = targetPosition.isNaN()
		// When all content fits the viewport, the target is 0 and overshoot is set, so the spring
		// always returns the content to the start.
		val contentFits = getMinPosition() >= 0
		if (contentFits) {
			targetPosition = 0f
		}
		var forwardSnapPosition = targetPosition
		var backwardPosition = java.lang.Float.NaN
		var backwardSnap = java.lang.Float.NaN
		var useBackwardSnap = false

		// Two snap candidates are compared, and the nearer one wins. With cell 100, gap 0,
		// minIndex 2, maxIndex 4 and position -250, the forward target is -400 and the backward
		// target is -200. The distances are 150 and 50, so the motion snaps to -200.
		if (noTarget && !contentFits) {
			var snapTargetA =
				max(-maxIndex * (cellSize + gap), getMinPosition())
			val snapTargetB = -max(
				minIndex * (cellSize + gap), 0f
			)

			if (controlsDirectionReversed) {
				backwardPosition = min(
					minIndex * (cellSize + gap), -getMinPosition()
				)
				snapTargetA = maxIndex * (cellSize + gap)
			} else {
				backwardPosition = snapTargetB
			}
			backwardSnap = snapTargetA
			targetPosition = snapTargetA
			if (snapTargetA
					.isNaN() || abs(
					currentPosition - backwardPosition
				) < abs(currentPosition - snapTargetA)
			) {
				useBackwardSnap = true
				targetPosition = backwardPosition
			}
		}
		val travelDistance = targetPosition - currentPosition

		if (contentFits || ((useBackwardSnap && ((!controlsDirectionReversed && minIndex == 0)
						|| controlsDirectionReversed && minIndex == itemCount - 1))
					&& travelDistance < 0) || !useBackwardSnap
			&& ((!controlsDirectionReversed && maxIndex == itemCount - 1)
					|| controlsDirectionReversed && maxIndex == 0) && travelDistance > 0
		) {
			overshoot = true
		}
		// Free coasting: velocity shrinks by 10% per tick and is zeroed below 0.0001.
		if (noTarget && !overshoot && !snapEnabled) {
			velocity *= .9f
			if (abs(velocity) < .0001) {
				velocity = 0f
			}
		} else {
			// The pull is proportional to the remaining distance. At scale 1, a travel of -50
			// gives a force of -0.002, which adds -0.032 to velocity over a 16 ms tick.
			springForce = .00004f * travelDistance /
					FeatureFlags.getScale()
			velocity += springForce * deltaTime
		}
		val remainingSpringForce = velocity * FeatureFlags.getScale() * deltaTime
		var motionCompleted = velocity == 0f && springForce == 0f
		// With no fixed target, the stop point follows the direction of travel: negative velocity
		// stops at the forward snap target and positive velocity at the backward one.
		if (forwardSnapPosition.isNaN()) {
			if (!backwardSnap.isNaN() && velocity < 0) {
				forwardSnapPosition = backwardSnap
			}
			if (!backwardPosition.isNaN() && velocity > 0) {
				forwardSnapPosition = backwardPosition
			}
		}
		var newPosition = currentPosition + remainingSpringForce
		setPosition(newPosition)

		// Reaching or passing the stop point in the direction of travel ends the motion exactly on
		// it. A NaN stop point never matches, so the motion then ends only when velocity and force
		// are both zero.
		if (if (remainingSpringForce >= 0) newPosition >= forwardSnapPosition else newPosition <= forwardSnapPosition) {
			motionCompleted = true
			newPosition = forwardSnapPosition
		}
		if (motionCompleted) {
			overshoot = false
			animator.stop()
			setPosition(newPosition)
			springForce = 0f
			velocity = 0f
			if (pageSize == 1 && pendingIndex != -1 || pendingPosition.isNaN()
			) {
				// floor(x + 0.99) rounds up unless x is within 0.01 below an integer. Position
				// -250 with step 100 gives 3.49, so the index is 3. setTopIndex may then
				// reposition the content through updateTopPosition.
				val newIndex = floor(reversalMultiplier * newPosition / (cellSize + gap) + .99).toInt()
				if (topIndex != newIndex) {
					setTopIndex(newIndex)
				}
			}
			pendingIndex = -1
			pendingPosition = java.lang.Float.NaN
			onMotionEnd.dispatch(null)
		}
	}

	private fun onDragMove(k: PointerEvent) {
		val controlsDirectionReversed = reversed && Localizer.isRtl
		// While a drag is in progress, the handled flag set from mouseEnabled is cleared again.
		if (dragging) {
			k.handled = false
		}
		val content = checkNotNull(content)
		if (dragPoint == null) {
			return
		}
		velocityTracker.trackMove(k)
		val mainAxisPosition = if (horizontal) k.x else k.y
		val crossAxisPosition = if (horizontal) k.y else k.x
		val mainAxisOffset = mainAxisPosition - dragPoint!!.components.get(0)
		val crossAxisOffset = crossAxisPosition - dragPoint!!.components.get(1)
		dragOffsetX = mainAxisOffset
		val isMainAxisDrag = abs(mainAxisOffset) > FeatureFlags.getDragThreshold()
		// A cross-axis move beyond the threshold marks the gesture as vertical-ish. With autoSnap
		// on, this prevents a main-axis drag from starting.
		if (abs(crossAxisOffset) > FeatureFlags.getDragThreshold()) {
			movingBackward =
				(crossAxisOffset < 0 && !blockUp) || (crossAxisOffset > 0 && !blockDown)
		}
		val isMovingMainAxis = isMainAxisDrag
				&& ((mainAxisOffset < 0 && !blockLeft) || (mainAxisOffset > 0 && !blockRight))

		// start dragging along the main axis
		if (!movingBackward || !autoSnap) {
			if (isMovingMainAxis && !dragging) {
				setDragging(true)
				content.dragged()
				val e = SwipeGesture()
				e.setEnabled(true)
				onDragStart.dispatch(e)
			}
		}
		if (dragging) {
			var newX = dragStartContentPoint.components.get(0) + mainAxisOffset
			var minX = getMinPosition()
			var maxX = 0f
			// Under reversal, the allowed range flips to 0 through -getMinPosition().
			if (controlsDirectionReversed) {
				savedOffset = minX
				minX = 0f
				maxX = -savedOffset
			}
			// A pull of 40 past the bound with elasticity 40 moves the content 40·(1−e⁻¹) ≈ 25.3,
			// and no pull can move it more than 40 past the bound.
			if (newX > maxX) {
				val escapeDistance = newX - maxX
				val resistance = elasticity
				newX = if (resistance == 0f) maxX else maxX + applyElasticity(
					escapeDistance,
					resistance
				)
			}
			if (newX < minX) {
				val escapeDistance = minX - newX
				val resistance = elasticity
				newX = if (resistance == 0f) minX else minX - applyElasticity(
					escapeDistance,
					resistance
				)
			}
			setPosition(newX)
		}
	}

	private fun onDragBegin(k: PointerEvent) {
		val controlsDirectionReversed = reversed && Localizer.isRtl
		val reversalMultiplier = if (controlsDirectionReversed) 1 else -1
		movingBackward = false
		// A touch that lands while the animation is still running counts as continuing a drag and
		// keeps the previous snap window.
		setDragging(animator.isRunning())
		animator.stop()
		dragPoint = Vec2(
			if (horizontal) k.x else k.y,
			if (horizontal) k.y else k.x
		)
		dragStartContentPoint = Vec2(position, 0f)
		dragStartTime = Clock.now()
		velocityTracker.startTracking(k)
		if (!dragging) {
			// Position -250, step 100, pageSize 1 and itemCount 10 give dragIndex 3, maxIndex 4
			// and minIndex 2.
			dragIndex = floor(
				(reversalMultiplier * position / (cellSize + gap) + .99f).toDouble()
			)
				.toInt()
			maxIndex = min(pageSize + dragIndex, itemCount - 1)
			minIndex = max(dragIndex - pageSize, 0)
			if (controlsDirectionReversed) {
				savedIndex = minIndex
				minIndex = maxIndex
				maxIndex = savedIndex
			}
		}
	}

	private fun onDragEnd(k: PointerEvent) {
		velocityTracker.onTouchCancel()
		dragPoint = null
		if (!dragging) {
			if (hasDragEnd) {
				onDragEnd.dispatch(null)
			}
			return
		}
		setDragging(false)
		movingBackward = false
		// Resets the tick clock so the first animation step measures time from the release.
		lastTime = Clock.now()
		val length = pageSize * (cellSize + gap) / 2
		val elapsed = Clock.now() - dragStartTime
		overshoot = false
		velocity = 0f
		// A slow flick is raised to the minimum threshold, keeping its sign. With pageSize 1, cell
		// 100, gap 0 and scale 1, the threshold is 50·2.5/322 ≈ 0.388.
		if (elapsed > flickDelay) {
			velocity = velocityTracker.calculateVelocity()
			val threshold = length * 2.5f / 322 / FeatureFlags.getScale()
			if (abs(velocity) < threshold && abs(velocity) > .001) {
				velocity = threshold * if (velocity > 0) 1 else -1
			}
		}
		animator.start()
	}

	private fun getViewportSize(): Float {
		return if (viewportSizeOverride == 0f) cellSize else viewportSizeOverride
	}

	private fun applyElasticity(distance: Float, scale: Float): Float {
		return ((1 - Math.exp((-abs(distance) / scale).toDouble())) * scale).toFloat()
	}

	/**
	 * n cells with n−1 gaps: 5 cells of 100 with gap 10 give 540.
	 */
	private fun getContentLength(): Float {
		return itemCount * (cellSize + gap) - gap
	}

	fun setAutoSnap(value: Boolean) {
		autoSnap = value
	}

	/**
	 * These setters only store values; the position moves only through setTopIndex,
	 * updateTopPosition or scrolling.
	 */
	fun setItemCount(value: Int) {
		if (itemCount == value) {
			return
		}
		itemCount = value
	}

	/**
	 * Size of a cell (height in vertical scrolling direction, width in horizontal scrolling direction)
	 */
	fun setCellSize(value: Float) {
		if (cellSize == value) {
			return
		}
		cellSize = value
	}

	fun setEndOffset(value: Float) {
		if (endOffset == value) {
			return
		}
		endOffset = value
	}

	/**
	 * For how long to wait (in milliseconds) before detecting a flick after a drag.
	 * @param value The duration in milliseconds
	 */
	fun setFlickDelay(value: Int) {
		flickDelay = value
	}

	/**
	 * Sets the descriptive label
	 */
	fun setLabel(value: String?) {
		label = value
	}

	/**
	 * Scrolling orientation
	 * @param value 1 for vertical, any other value for horizontal
	 */
	fun setOrientation(value: Int) {
		if (orientation == value) {
			return
		}
		orientation = value
		horizontal = value != 1
		velocityTracker.setOrientation(value)
	}

	/**
	 * The screen size of the scroll region. Zero means the cell size is used
	 */
	fun setFixedSize(value: Float) {
		if (viewportSizeOverride == value) {
			return
		}
		viewportSizeOverride = value
	}

	/**
	 * onPositionChanged fires only when the value really changes.
	 */
	fun setPosition(value: Float) {
		if (position == value) {
			return
		}
		position = value
		onPositionChanged.dispatch(null)
	}

	/**
	 * The index of the top item currently visible
	 */
	fun setTopIndex(value: Int) {
		// When cellSize is 0, the index is stored without moving the content.
		if (topIndex == value) {
			return
		}

		topIndex = value
		if (cellSize != 0f) {
			updateTopPosition()
		}
		onIndexChanged.dispatch(null)
	}

	/**
	 * In-between cell size, added to cell size
	 */
	fun setGap(value: Float) {
		if (gap == value) {
			return
		}
		gap = value
	}

	/**
	 * Scale of the elastic effect when dragging beyond the bounds
	 */
	fun setElasticity(value: Float) {
		if (elasticity == value) {
			return
		}
		elasticity = value
	}

	fun setSnapEnabled(value: Boolean) {
		snapEnabled = value
	}

	fun setContent(ob: DisplayObjectContainer) {
		content = ob
		ob.onMotion.add(motionListener)
	}

	/**
	 * Removes the listener but keeps the content reference.
	 */
	fun clearContent() {
		content?.let {
			it.onMotion.remove(motionListener)
		}
	}

	/**
	 * Clamps the index to 0 through itemCount−pageSize and adds endOffset on the last page.
	 * itemCount 10, pageSize 3, topIndex 9 and step 100 give -700 + endOffset. Does nothing when
	 * snapping is disabled.
	 */
	fun updateTopPosition() {
		if (snapEnabled) {
			val controlsDirectionReversed = reversed && Localizer.isRtl
			val reversalMultiplier = if (controlsDirectionReversed) 1 else -1
			var finalIndex = topIndex.toFloat()
			if (finalIndex <= 0) {
				edgeOffset = 0f
				finalIndex = 0f
			} else if (finalIndex >= itemCount - pageSize) {
				finalIndex = (itemCount - pageSize).toFloat()
				edgeOffset = endOffset
			} else {
				edgeOffset = 0f
			}
			setPosition(reversalMultiplier * max(0f, finalIndex * (cellSize + gap)) + edgeOffset)
		}
	}

	fun dispose() {
		animator.onTick.remove(tickListener)
		animator.stop()
		clearContent()
		setDragging(false)
	}

	// Returns -1 if the cell at cellIndex starts before the viewport, 1 if it ends after it, 0 if it lies inside.
	fun getCellVisibility(cellIndex: Float): Float {
		val controlsDirectionReversed = reversed && Localizer.isRtl

		val viewportThickness = getViewportSize()
		if (cellIndex == -1f) {
			// An index of -1 is reported and treated as inside the view.
			ErrorReporter.report(IllegalStateException("isCellInsideView(), cellIndex is -1"))
			return 0f
		}
		var cellRelativePositionOnViewPortAxis = position + (cellSize + gap) * cellIndex
		if (controlsDirectionReversed) {
			// Reversed cells are measured from the far edge. For example, position -250, viewport
			// 100, step 100 and cell 2 place the cell at -50, which returns -1.
			cellRelativePositionOnViewPortAxis =
				position + viewportThickness - (cellIndex + 1) * (gap + cellSize)
		}
		return if (cellRelativePositionOnViewPortAxis < 0) {
			-1f
		} else {
			if (cellRelativePositionOnViewPortAxis + cellSize > viewportThickness) 1f else 0f
		}
	}

	/**
	 * Cell size
	 */
	fun getCellSize(): Float {
		return cellSize
	}

	/**
	 * Viewport 100 with content 540 gives -440; content shorter than the viewport gives 0.
	 */
	fun getMinPosition(): Float {
		return min(0f, getViewportSize() - getContentLength())
	}

	fun getOnMotionEnd(): EventDispatcher<Any?> {
		return onMotionEnd
	}

	fun getOnDragStart(): EventDispatcher<SwipeGesture> {
		return onDragStart
	}

	fun getPosition(): Float {
		return position
	}

	fun getTopIndex(): Int {
		return topIndex
	}

	fun getVelocity(): Float {
		return velocity
	}

	fun isDragging(): Boolean {
		return dragging
	}

	fun hasMotionListener(): Boolean {
		val dispatcher = content?.onMotion
		return dispatcher != null && dispatcher.has(motionListener)
	}

	/**
	 * Any earlier velocity is dropped. The gesture is enabled only when pendingIndex was set by
	 * scrollToIndex.
	 */
	fun scrollTo(value: Float) {
		pendingPosition = value
		velocity = 0f
		lastTime = Clock.now()
		animator.start()
		val e = SwipeGesture()
		e.setEnabled(pendingIndex != -1)
		onDragStart.dispatch(e)
	}

	fun scrollToIndex(index: Int) {
		val controlsDirectionReversed = reversed && Localizer.isRtl

		val size = getViewportSize()
		// Keeps half a cell of margin beyond the target cell, except for the first and last cells.
		// Viewport 300, cell 100, gap 0, position 0 and index 3 give an offset of 150, so the call
		// becomes scrollTo(-150).
		val halfCellSize = if (index == 0 || index == itemCount - 1) 0f else cellSize / 2
		var startX = index * (cellSize + gap) + position
		var offset = 0f
		if (controlsDirectionReversed) {
			startX = size + position - (1 + index) * (gap + cellSize)
		}
		if (startX + cellSize + halfCellSize > size) {
			offset = startX + cellSize + halfCellSize - size
		} else if (startX - halfCellSize < 0) {
			offset = startX - halfCellSize
		}
		pendingIndex = index
		scrollTo(position - offset)
	}

	fun scrollToPage(page: Int) {
		scrollToIndex(page * pageSize)
	}

	companion object {}

}
