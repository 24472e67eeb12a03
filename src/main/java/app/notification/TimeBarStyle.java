package app.notification;

/**
 * Display options for a time bar; most fields are read as they stand, without checks.
 */
public class TimeBarStyle {

    public boolean showTemperature = true;

    /**
     * Null skips setting any background color; the default 0 is fully transparent.
     */
    public Integer backgroundColor = 0;

    /**
     * Null leaves the layout's own text color in place.
     */
    public Integer textColor;

    public int selectedColor;

    public String iconPackage;

    public boolean compact;

    public int marginTop;

    public int marginBottom;

    public int marginStart;

    public int marginEnd;

    /**
     * Layout resource of a single time bar cell.
     */
    public int cellLayout;

    /**
     * Shows a fixed sample temperature instead of the forecast value.
     */
    public boolean useFixedTemp;


    public boolean showTimeLabels = true;

    public int opacity = 75;

    public int baseColor;

    public int timeTextSize = 12;

    public int iconPadding = 10;


    @Override
    public boolean equals(Object o) {
        // Only the same instance counts as equal; any other object, of any type, gives false.
        if (super.equals(o)) {
            return true;
        }
        // An object of another type, or null, is never equal.
        if (!(o instanceof TimeBarStyle)) {
            return false;
        }
        TimeBarStyle that = (TimeBarStyle)o;
        return false;
    }
}
