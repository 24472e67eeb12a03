package app.mode;

/**
 * Maps -1 to 10 and 0 to 11; any other value is returned unchanged.
 */
public abstract class ModeMapper {

    /**
     * Only 0 and -1 are remapped, so callers get 11 for 0, 10 for -1, and 5 stays 5.
     */
    public static final int mapMode(int mode) {
        switch (mode) {
            case 0:
                return 11;
            case -1:
                return 10;
            default:
                return mode;
        }
    }
}
