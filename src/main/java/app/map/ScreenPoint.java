/*
 * An integer screen coordinate pair with value equality; it has no setters, so x and y keep their
 * constructor values.
 */
package app.map;

public final class ScreenPoint {
    private int x;
    private int y;

    public ScreenPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScreenPoint)) {
            return false;
        }

        ScreenPoint o = (ScreenPoint) other;
        if (this.x != o.x) {
            return false;
        }
        return this.y == o.y;
    }

    /**
     * Combines both coordinates, for example x=2, y=3 gives 2*31+3 = 65, so points that are equal
     * by equals always hash alike.
     */
    public int hashCode() {
        return (this.x * 31) + this.y;
    }

    public String toString() {
        return "YoScreenPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
