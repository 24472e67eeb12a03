package yo.skyeraser.core.editor;

import rs.lib.mp.pixi.Size;

/**
 * The sky editor's layout: the frame around its page (a border on the left, top and right, an inset at the bottom
 * for its buttons) and the size of its view.
 */
public class EditorState {
    private final int borderSize;
    private final int bottomInset;
    private final Size viewSize;

    public EditorState(int borderSize, int bottomInset, Size viewSize) {
        this.borderSize = borderSize;
        this.bottomInset = bottomInset;
        this.viewSize = viewSize;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public Size getViewSize() {
        return viewSize;
    }
}
