/*
 * Draws a bitmap through a transform matrix taken from the photo editor and turns pinch and touch
 * input into changes of that matrix. handleTouch feeds each event to the scale detector first.
 * ScaleListener builds a matrix for each pinch step, checks it with the editor and merges it into
 * the matrix, which the transform handler also holds. When a gesture finishes, the matrix is
 * pushed to the editor; if the editor rejects it on finger lift, FitAnimation moves the bitmap
 * back into the page bounds. Editor layer changes are passed on to the PhotoLayerListener.
 */
package yo.skyeraser.core.editor;

import app.ui3.GestureDetector2;
import app.ui3.MatrixFit;
import app.ui3.TransformHandler;

import app.logging2.AuthorLogger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PhotoLayer implements PhotoEditor.Listener, TransformHandler.Listener {
	private final Matrix myMatrix;
	private final Bitmap myBitmap;
	private final PhotoEditor myEditor;
	private final ScaleGestureDetector scaleGestureDetector;
	private final ScaleListener scaleListener;
	private final TransformState transformState;
	private final GestureDetector2 gestureDetector;
	private final TransformHandler transformHandler;
	private PhotoLayerListener myListener;
	private boolean myIsScaleGesture;

	/**
	 * The same Matrix object goes to the transform handler and is changed by the scale listener
	 * and the fit animation, so all of them edit one transform; it is applied to the editor last,
	 * once everything is wired.
	 */
	public PhotoLayer(Context context, PhotoEditor editor, Bitmap bitmap) {
		myEditor = editor;
		myBitmap = bitmap;
		myMatrix = editor.getTransform();
		editor.addListener(this);
		scaleListener = new ScaleListener();
		transformState = new TransformState();
		scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetector2(context, transformState);
		transformHandler = new TransformHandler(myMatrix, editor);
		transformHandler.setListener(this);
		editor.applyMatrix(myMatrix);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float lastFocusX = 0;
		private float lastFocusY = 0;
		private Matrix scaleMatrix = new Matrix();
		private Matrix tempMatrix = new Matrix();

		/**
		 * Runs for each pinch step. The step matrix moves the focus to the origin, scales, then
		 * moves back shifted by how far the focus travelled since the last step, so pinching and
		 * dragging combine. Example: focus (100,50), previous focus (90,50), factor 2: the focus
		 * point maps to (0,0), stays at (0,0), then lands at (110,50), 10 px right of where it
		 * was. onInteractionStart fires on every step, not once per gesture.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (myListener != null) myListener.onInteractionStart();
			float factor = detector.getScaleFactor();
			float currentFocusX = detector.getFocusX();
			float currentFocusY = detector.getFocusY();

			scaleMatrix.reset();

			// Перемещение в центр относительно жеста
			scaleMatrix.postTranslate(-currentFocusX, -currentFocusY);

			// Применение масштабирования
			scaleMatrix.postScale(factor, factor);

			// Смещение назад с учетом движения жеста
			float deltaX = currentFocusX - lastFocusX;
			float deltaY = currentFocusY - lastFocusY;
			scaleMatrix.postTranslate(currentFocusX + deltaX, currentFocusY + deltaY);

			tempMatrix.set(myMatrix); // копируем текущую матрицу
			tempMatrix.postConcat(scaleMatrix); // вычисляем итоговое изменение

			// The combined result is tested on a copy, so the live matrix stays unchanged if the
			// editor rejects it.
			if (myEditor.canApplyMatrix(tempMatrix)) {
				myMatrix.postConcat(scaleMatrix);
			} else { // пытаемся изменить с учетом изображения
				// Rejected: the pinch is rebuilt without the focus shift and the editor fits it,
				// and the shift is added only afterwards. If fitMatrix returns null, nothing is
				// applied but the last focus still advances.
				scaleMatrix.reset();
				// Перемещение в центр относительно жеста
				scaleMatrix.postTranslate(-currentFocusX, -currentFocusY);
				// Применение масштабирования
				scaleMatrix.postScale(factor, factor);

				// Смещение назад
				scaleMatrix.postTranslate(currentFocusX, currentFocusY);

				// конвертируем с учетом ограничений размеров
				Matrix fitted = myEditor.fitMatrix(scaleMatrix);
				// сдвигаем на движение жеста
				if (fitted != null) {
					fitted.postTranslate(deltaX, deltaY);
					// If clamping fails, the step is dropped and the early return skips the focus
					// update below, so the next step's delta is measured from the older focus and
					// includes this movement.
					if (myEditor.clampMatrix(fitted) == null)
						return true;
					myMatrix.postConcat(fitted);
				}
			}

			// Сохранение текущих координат в качестве начальных для следующего масштабирования
			lastFocusX = currentFocusX;
			lastFocusY = currentFocusY;
			return true;
		}

		/**
		 * Seeds the last focus with the starting focus, so the first onScale step has a zero focus
		 * delta.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			AuthorLogger.debug("PhotoLayer::ScaleListener", "onScaleBegin: detector=%s", detector);
			lastFocusX = detector.getFocusX();
			lastFocusY = detector.getFocusY();
			return super.onScaleBegin(detector);
		}

		/**
		 * Only sets a flag; handleTouch reads it after the detector call returns, on the same
		 * event, and ends the transform handler there.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);

			AuthorLogger.debug("PhotoLayer::ScaleListener", "onScaleEnd:");
			pendingScaleEnd = true;
		}
	}

	/**
	 * Set by ScaleListener.onScaleEnd and cleared by handleTouch, which consumes the event that
	 * ends the pinch.
	 */
	private boolean pendingScaleEnd;


	private class TransformState extends GestureDetector2.SimpleListener {
		private float lastFocusX = 0;
		private float lastFocusY = 0;

		private Matrix scaleMatrix = new Matrix();
		private Matrix tempMatrix = new Matrix();
	}


	public interface PhotoLayerListener {
		public void onTransformChanged();
		public void onInteractionStart();
	}

	/**
	 * Refreshes the editor, then pushes the matrix to it. When applyMatrix returns false on a
	 * finger-up event, the bitmap animates back into the page bounds; on other actions a rejected
	 * matrix stays as it is.
	 */
	private void handleGestureEnd(MotionEvent event) {
		myEditor.refresh(); // matrix was changed
		boolean updated = myEditor.applyMatrix(myMatrix); // update page matrix
		if (event.getAction() == MotionEvent.ACTION_UP && !updated) // all in page bounds?
			animateToRect(myEditor.getPageBounds());
	}

	/**
	 * With no listener set, editor layer changes are dropped.
	 */
	@Override
	public void onLayerChanged() {
		if (myListener != null) {
			myListener.onTransformChanged();
		}
	}


	/**
	 * Moves the bitmap's on-screen rectangle from mappedRect to targetRect over 300 ms, easing in
	 * and out. Each frame rebuilds the matrix with setRectToRect from the bitmap bounds, so it
	 * holds only scale and translation, centred with the aspect ratio kept, then pushes it to the
	 * editor and refreshes.
	 */
	private class FitAnimation extends Animation {
		private final RectF sourceRect = new RectF();
		private final RectF mappedRect = new RectF();
		private final RectF targetRect = new RectF();
		private final RectF currentRect = new RectF();

		private FitAnimation(RectF source, RectF mapped, RectF target) {
			sourceRect.set(source);
			mappedRect.set(mapped);
			targetRect.set(target);
			setDuration(300);
			setInterpolator(new AccelerateDecelerateInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			MatrixFit.interpolateRect(currentRect, interpolatedTime, mappedRect, targetRect);
			myMatrix.setRectToRect(sourceRect, currentRect, Matrix.ScaleToFit.CENTER);
			myEditor.applyMatrix(myMatrix);
			myEditor.refresh();
		}
	}

	/**
	 * A null target does nothing. The start rectangle is the bitmap bounds mapped through the
	 * current matrix, so the animation starts from where the bitmap is now.
	 */
	public void animateToRect(RectF targetRect) {
		if (targetRect != null) {
			RectF sourceRect = new RectF(0, 0, myBitmap.getWidth(), myBitmap.getHeight());
			RectF mappedRect = new RectF();
			myMatrix.mapRect(mappedRect, sourceRect);
			myEditor.startAnimation(new FitAnimation(sourceRect, mappedRect, targetRect));
		}
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(myBitmap, myMatrix, null);
	}

	/**
	 * The scale detector sees the event first, so its callbacks, including the end flag, have run
	 * before the checks below.
	 */
	public boolean handleTouch(MotionEvent event) {
		boolean scaleEnd = scaleGestureDetector.onTouchEvent(event) && scaleGestureDetector.isInProgress();

		if (pendingScaleEnd) {
			transformHandler.end(event);
			pendingScaleEnd = false;
			return true;
		}

		// Outside a pinch, gesture-end handling runs whenever transformHandler.canStart accepts
		// the event; during a pinch, an active transform handler is stopped while the pinch drives
		// the matrix.
		if (!scaleGestureDetector.isInProgress()) {
			if (transformHandler.canStart(event))
				handleGestureEnd(event);
		} else if (transformHandler.isActive()) {
			transformHandler.stop();
		}

		// During a pinch the matrix is pushed to the editor on every event, and the event is
		// reported as handled.
		if (scaleEnd) {
			handleGestureEnd(event);
			return true;
		}

		return false;
	}

	public void setListener(PhotoLayerListener listener) {
		myListener = listener;
	}
}
