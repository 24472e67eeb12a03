/*
 * Shows a bitmap scaled into the view and lets the user drag a horizon line over it, kept as a y
 * value in photo coordinates. setPhoto and onSizeChanged rebuild photoToView and its inverse
 * viewToPhoto. onDraw draws the photo and the thumb through photoToView, and onTouchEvent maps
 * touches back through viewToPhoto. A horizon level of -1 means no horizon: nothing is drawn over
 * the photo and touches are ignored.
 */
package yo.skyeraser.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Insets
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import callback.Callback2
import logging.Logger
import app.time.MathUtils
import app.ui3.MatrixFit
import app.res.ColorRes
import app.thumbnail.DimenResources
import app.thumbnail.DrawableResources

class PreviewPhotoView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
  var photoToView = Matrix()
    private set

  // position of the photo within the view
  var photoRect = RectF(0.0F, 0.0F, 0.0F, 0.0F)
    private set
  private var _horizonLevel = -1.0F
  var photo: Bitmap? = null
    private set
  private lateinit var fillAreaPaint: Paint
  private lateinit var photoPaint: Paint
  private lateinit var thumbDrawable: Drawable
  private var horizonLevelListener: OnHorizonLevelChangeListener? = null
  private var insets: Insets? = null
  private var userDragged = false
  private var previewChanged: Callback2? = null
  var horizontalPadding = 0
  private var horizonLevelChanged = false
  private var maxHorizonThreshold = 0
  private var viewToPhoto = Matrix()
  private var inCropMode = false
  private fun initPaints() {
    fillAreaPaint = Paint()
    fillAreaPaint.style = Paint.Style.FILL
    fillAreaPaint.color = ContextCompat.getColor(context, ColorRes.FILL_AREA)
    fillAreaPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
    photoPaint = Paint()
    photoPaint.isAntiAlias = true
    thumbDrawable = ContextCompat.getDrawable(context, DrawableResources.THUMB) ?: return
    val thresBase = context.resources.getDimensionPixelSize(DimenResources.HORIZON_THRESHOLD_BASE)
    // Adding half the thumb height means the thumb's top edge cannot rise above the base value;
    // for a base of 20 and a 40-pixel thumb the limit is 40.
    maxHorizonThreshold = thresBase + thumbDrawable.intrinsicHeight / 2
  }

  private fun isInInsetsRegion(event: MotionEvent): Boolean {
    if (insets == null) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Only on API 29 and later: a touch whose raw x lies within the left inset, or within the
      // right inset measured from the view's width, is refused by onTouchEvent.
      return if (MathUtils.roundToInt(event.rawX) <= insets!!.left) {
        true
      } else {
        MathUtils.roundToInt(event.rawX) >= width - insets!!.right
      }
    }
    return false
  }

  private fun updateMatrices() {
    Logger.debug("PreviewPhotoView", "reconfigure")
    if (photo == null) {
      // Photo not set yet
      Logger.debug("PreviewPhotoView", "reconfigure: photo NOT set yet")
      return
    }
    photoToView = Matrix()
    // A wider-than-tall photo is fitted by width, and any other photo, including a square one, is
    // fitted by height.
    if (photo!!.width > photo!!.height) {
      MatrixFit.fitWidthMatrix(photo!!.width, photo!!.height, Rect(0, 0, width, height), photoToView)
    } else {
      MatrixFit.fitHeightMatrix(photo!!.width, photo!!.height, Rect(0, 0, width, height), photoToView)
    }
    photoRect = RectF(0.0F, 0.0F, photo!!.width.toFloat(), photo!!.height.toFloat())
    // photoRect becomes the photo's bounds in view coordinates, which the drag clamps against.
    photoToView.mapRect(photoRect)
    // New Matrix objects are created here, so a matrix read earlier from photoToView keeps the old
    // mapping.
    viewToPhoto = Matrix()
    photoToView.invert(viewToPhoto)
  }

  private val maxHorizonPosition: Float
    // Horizon position cannot exceed the limit
    get() {
      var maxY = maxHorizonThreshold.toFloat()
      // The limit is whichever is lower on screen, the threshold or the photo's top edge.
      if (photoRect.top > maxY) {
        maxY = photoRect.top
      }
      return maxY
    }

  fun photoYToView(y: Float): Float {
    if (photo == null) return 0.0f
    val pts = floatArrayOf((photo!!.width / 2).toFloat(), y)
    photoToView.mapPoints(pts)
    return pts[1]
  }

  var horizonLevel: Float
    get() = _horizonLevel
    set(horizonLevel) {
      val equal = horizonLevel == _horizonLevel
      _horizonLevel = horizonLevel
      // The listener hears only real changes, with isTouchUp false, but the view redraws on every
      // assignment.
      if (!equal && horizonLevelListener != null) {
        horizonLevelListener!!.onHorizonLevelChanged(horizonLevel, false)
      }
      invalidate()
    }

  var isHorizonLevelChanged: Boolean
    get() = horizonLevelChanged
    set(value) {
      horizonLevelChanged = value
    }

  fun clearPhoto() {
    // Leaves the matrices and horizon level as they are and does not redraw; clear adds the
    // redraw.
    this.photo = null
  }

  val thumbSize: Int
    get() = thumbDrawable.intrinsicHeight

  // [thumbPosition] is the center of the thumb, not the top
  val thumbVerticalPosition: Float
    get() = photoYToView(_horizonLevel)

  override fun onDraw(canvas: Canvas) {
    canvas.drawColor(Color.TRANSPARENT)
    if (photo == null) return
    canvas.save()
    canvas.concat(photoToView)
    canvas.drawBitmap(photo!!, 0.0f, 0.0f, photoPaint)
    canvas.restore()
    if (_horizonLevel == -1.0F) {
      return
    }
    val thumbPosition = thumbVerticalPosition.toInt()

    // fill the bottom area
    canvas.drawRect(0.0F, thumbPosition.toFloat(), width.toFloat(), height.toFloat(), fillAreaPaint)

    // draw The Thumb (draggable stick), horizontally centered
    val thumbHeight = thumbDrawable.intrinsicHeight
    val thumbWidth = thumbDrawable.intrinsicWidth
    // For a 1080-wide view, a 60x40 thumb and a position of 500, the bounds are (510, 480, 570,
    // 520).
    thumbDrawable.setBounds((width - thumbWidth) / 2, thumbPosition - thumbHeight / 2, (width + thumbWidth) / 2, thumbPosition + thumbHeight / 2)
    thumbDrawable.draw(canvas)
  }

  interface OnHorizonLevelChangeListener {
    fun onHorizonLevelChanged(horizonLevel: Float, isTouchUp: Boolean)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    Logger.debug("PreviewPhotoView", "onSizeChanged: w=%d, h=%d", w, h)
    updateMatrices()
    // The listener is told even while the level is still -1, since the photo-to-view mapping has
    // just changed.
    if (horizonLevelListener != null) {
      horizonLevelListener!!.onHorizonLevelChanged(_horizonLevel, false)
    }
    if (previewChanged != null) {
      previewChanged!!.invoke()
    }
    invalidate()
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Drag is disabled if horizon level is not set
    if (_horizonLevel == -1.0F) return false
    if (isInInsetsRegion(event)) return false
    // DOWN and MOVE both move the horizon, UP reports the result, and any other action is not
    // consumed.
    if (event.action != MotionEvent.ACTION_MOVE && event.action != MotionEvent.ACTION_DOWN) {
      if (event.action == MotionEvent.ACTION_UP) {
        Logger.debug("PreviewPhotoView", "onTouchEvent: myHorizonLevel=%f", _horizonLevel)
        if (userDragged) {
          // The setter sees an equal value here, so it only redraws and sends no isTouchUp false
          // callback before the true one below.
          horizonLevel = _horizonLevel
          if (horizonLevelListener != null) {
            horizonLevelListener!!.onHorizonLevelChanged(_horizonLevel, true)
          }
        }
        return true
      }
      return false
    }
    userDragged = true
    var y = event.y
    // A touch above maxHorizonPosition snaps to it, so a y of 40 with a limit of 100 becomes 100.
    // A touch below the view snaps to its height, and the line never rises above photoRect.top.
    if (maxHorizonPosition != -1.0f && event.y <= maxHorizonPosition) {
      y = maxHorizonPosition
    } else if (event.y < 0.0f) {
      y = 0.0f
    } else if (event.y >= height) {
      y = height.toFloat()
    }
    y = Math.max(photoRect.top, y)
    val pts = floatArrayOf(width / 2.0f, y)
    viewToPhoto.mapPoints(pts)
    // horizonLevelChanged latches on the first differing value and stays set until
    // isHorizonLevelChanged is set back.
    if (pts[1] != _horizonLevel && !horizonLevelChanged) {
      horizonLevelChanged = true
    }
    horizonLevel = pts[1]
    invalidate()
    return true
  }

  fun setColorFilter(filter: LightingColorFilter?) {
    photoPaint.colorFilter = filter
    invalidate()
  }

  fun setHorizonLevelListener(listener: OnHorizonLevelChangeListener?) {
    horizonLevelListener = listener
  }

  fun setInCropMode(inCropMode: Boolean) {
    this.inCropMode = inCropMode
  }

  fun setInsets(insets: Insets?) {
    this.insets = insets
  }

  fun setMaxHorizonThreshold(threshold: Int) {
    // Same half-thumb offset as in initPaints, so this needs thumbDrawable loaded.
    maxHorizonThreshold = threshold + thumbDrawable.intrinsicHeight / 2
    invalidate()
  }

  fun setPreviewChanged(callback: Callback2?) {
    previewChanged = callback
  }

  /** The user moved the horizon. */
  fun hasChanges(): Boolean = horizonLevelChanged

  fun clear() {
    clearPhoto()
    invalidate()
  }

  fun setPhoto(photo: Bitmap) {
    Logger.debug("PreviewPhotoView", "setPhoto: w=%d, h=%d", photo.width, photo.height)
    val newPhoto = this.photo !== photo
    this.photo = photo
    updateMatrices()
    invalidate()
    // A new bitmap fires previewChanged only once the view has a size; before that, onSizeChanged
    // sends it.
    if (newPhoto && width != 0 && previewChanged != null) {
      previewChanged!!.invoke()
    }
  }

  init {
    initPaints()
  }

  companion object
}
