package app.geometry3;

/**
 * Places children in a column, top to bottom.
 */
public class VerticalLayout extends StackLayout {
    public VerticalLayout() {
        super(false);
    }
}
