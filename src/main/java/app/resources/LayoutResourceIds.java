package app.resources;

public abstract class LayoutResourceIds {
    /**
     * Mutable static layout references; reassigning them affects every reader.
     */
    public static int layoutResourceId0 = R.layout.data_view;
    public static int layoutResourceId1 = R.layout.right_side;
}
