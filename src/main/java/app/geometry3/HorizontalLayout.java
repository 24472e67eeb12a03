package app.geometry3;

/**
 * Places children in a row, left to right.
 */
public class HorizontalLayout extends StackLayout {
    public HorizontalLayout() {
        super(true);
    }
}
