/*
 * Turns a one-finger drag into translations of a Matrix the caller owns. ACTION_DOWN starts
 * tracking the first pointer. Each move builds a translation from the last position, lets
 * Editor.limitTransform adjust or reject it, and post-concatenates the result onto baseMatrix.
 * pause and resume stop and restart tracking around other gestures, and a lifted finger hands
 * tracking to one that remains. stop, end, canStart and Listener map onto pause, resume,
 * onTouchEvent and TouchMoveListener.
 */
package app.ui3;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import app.logging2.AuthorLogger;

import yo.skyeraser.core.editor.Editor;

public class TransformHandler {
    private final Editor editor;
    private float lastX;
    private float lastY;
    private TouchMoveListener listener;
    private boolean active = false;
    private Matrix matrix = new Matrix();
    private float[] matrixValues = new float[9];
    private int pointerId = -1;
    private Point lastPoint;
    private final Matrix baseMatrix;

    public TransformHandler(Matrix baseMatrix, Editor editor) {
        this.baseMatrix = baseMatrix;
        this.editor = editor;
    }

    /**
     * Runs on ACTION_POINTER_UP, where at least two pointers are in the event, so indices 0 and 1
     * both exist.
     */
    private void handlePointerUp(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        if (pointerId == this.pointerId) {
            Point point = new Point();
            this.lastPoint = point;
            point.set((int) event.getX(actionIndex), (int) event.getY(actionIndex));
            // Continue tracking with the remaining pointer
            this.pointerId = actionIndex == 0 ? event.getPointerId(1) : event.getPointerId(0);
            int pointerIndex = event.findPointerIndex(this.pointerId);
            // Resetting the last position to the new pointer stops the next move from jumping by
            // the distance between the fingers.
            lastX = event.getX(pointerIndex);
            lastY = event.getY(pointerIndex);
            AuthorLogger.trace("TouchMoveHelper", "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f", Integer.valueOf(pointerIndex), Float.valueOf(this.lastX), Float.valueOf(lastY));
            return;
        }
        int trackedIndex = event.findPointerIndex(this.pointerId);
        lastX = event.getX(trackedIndex);
        lastY = event.getY(trackedIndex);
    }

    public boolean isActive() {
        return active;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = MotionEventCompat.getActionMasked(event);
        // DOWN starts tracking, UP and CANCEL reset and return true, MOVE applies a drag only
        // while active, POINTER_UP hands tracking over, and any other action returns false.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked == MotionEvent.ACTION_MOVE) {
                    if (!active) {
                        return false;
                    }
                    int pointerIndex = event.findPointerIndex(this.pointerId);
                    float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);
                    // A move to (105, 40) after (100, 50) gives a translation of (5, -10).
                    float dx = event.getX(pointerIndex) - this.lastX;
                    float dy = event.getY(pointerIndex) - this.lastY;
                    this.matrix.reset();
                    this.matrix.postTranslate(dx, dy);
                    Matrix limited = this.editor.limitTransform(this.matrix);
                    // A null result applies nothing and the method returns false.
                    if (limited != null) {
                        this.baseMatrix.postConcat(limited);
                        // The returned matrix becomes the scratch matrix that the next move resets
                        // and fills.
                        this.matrix = limited;
                        limited.getValues(this.matrixValues);
                        // The listener fires only when the pointer actually moved since the last
                        // event.
                        if (this.lastY != y || lastX != x) {
                            TouchMoveListener touchMoveListener = this.listener;
                            if (touchMoveListener != null) {
                                touchMoveListener.onMoved();
                            }
                        }
                        this.lastX = x;
                        this.lastY = y;
                        return true;
                    }
                    // The last position still advances on a rejected move, so the next delta does
                    // not carry the rejected distance.
                    this.lastX = x;
                    this.lastY = y;
                    return false;
                }
                if (actionMasked != MotionEvent.ACTION_CANCEL) {
                    if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                        handlePointerUp(event);
                    }
                    return false;
                }
            }
            reset();
            return true;
        }
        this.pointerId = event.getPointerId(0);
        this.lastX = event.getX();
        this.lastY = event.getY();
        this.active = true;
        return true;
    }

    /**
     * Only clears active; the pointer and last position are kept so that resume can continue from
     * them.
     */
    public void pause() {
        AuthorLogger.debug("TouchMoveHelper", "pause");
        this.active = false;
    }

    public void reset() {
        this.active = false;
        this.lastX = 0.0f;
        this.lastY = 0.0f;
        this.pointerId = -1;
        this.lastPoint = null;
    }

    /**
     * Updates the last position on POINTER_UP or MOVE before reactivating; for any other action
     * the position from before pause is kept.
     */
    public void resume(MotionEvent event) {
        AuthorLogger.trace("TouchMoveHelper", "resume: event=%s", event);
        int actionMasked = MotionEventCompat.getActionMasked(event);
        if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
            handlePointerUp(event);
        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
            int pointerIndex = event.findPointerIndex(this.pointerId);
            this.lastX = event.getX(pointerIndex);
            this.lastY = event.getY(pointerIndex);
        }
        this.active = true;
    }

    public void setListener(TouchMoveListener touchMoveListener) {
        this.listener = touchMoveListener;
    }

    public interface TouchMoveListener {
        void onMoved();
    }

    // The photo layer's names for the same: a drag's events, its pause while a pinch runs and its resume after.
    public interface Listener {
        void onLayerChanged();
    }

    /**
     * Both overloads write the same field, so setting one listener replaces the other.
     */
    public void setListener(Listener listener) {
        setListener((TouchMoveListener) listener::onLayerChanged);
    }

    /** Takes the event; true when the drag moved the photo. */
    public boolean canStart(MotionEvent event) {
        // Also returns true for down, up and cancel events, not only for a move the editor
        // accepted.
        return onTouchEvent(event);
    }

    public void stop() {
        pause();
    }

    public void end(MotionEvent event) {
        resume(event);
    }
}
