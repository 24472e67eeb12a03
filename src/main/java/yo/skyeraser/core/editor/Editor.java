package yo.skyeraser.core.editor;

import android.graphics.Matrix;

/** What limits the moves of the photo that a drag makes (TransformHandler). */
public interface Editor {
    /**
     * The part of the move [delta] that keeps the photo over the page; null when nothing of it is left.
     */
    Matrix limitTransform(Matrix delta);
}
