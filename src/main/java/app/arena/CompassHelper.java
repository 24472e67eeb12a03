package app.arena;

import kotlin.Pair;

import app.geometry.Vec2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import numbers.IntMath;

/**
 * Helper object for handling compass directions and angles in the arena system.
 * Provides utilities for converting angles to direction indices, vectors, names and categories.
 */
public final class CompassHelper {
    public static final CompassHelper INSTANCE = new CompassHelper();

    /**
     * Eight unit steps counterclockwise from +x, one per 45° index; the diagonals are not
     * normalised.
     */
    private static final Vec2[] DIRECTION_VECTORS = new Vec2[]{
            new Vec2(1, 0),
            new Vec2(1, 1),
            new Vec2(0, 1),
            new Vec2(-1, 1),
            new Vec2(-1, 0),
            new Vec2(-1, -1),
            new Vec2(0, -1),
            new Vec2(1, -1)
    };

    private CompassHelper() {
    }

    /**
     * Calculate direction index (0-7) from angle
     *
     * @param degrees angle in degrees (0-360)
     * @return direction index
     */
    public final int getDirectionIndex(int degrees) {
        // Adding 22.5 centres each sector on its direction, so 350° gives 372.5 % 360 = 12.5, then
        // 12.5/360*8 = 0.28, which is index 0. Inputs below -382 give a negative index.
        float normalizedIndex = (((degrees + 22.5f) + 360) % 360) / 360f * 8;
        return (int) normalizedIndex;
    }

    /**
     * Get direction vector from angle in degrees
     *
     * @param angle angle in degrees (0-360)
     * @return direction vector
     */
    public final Vec2 getDirectionVector(int angle) {
        int index = getDirectionIndex(angle);
        return DIRECTION_VECTORS[index];
    }

    /**
     * Calculate the smallest difference between two angles, handling wraparound
     * Example: 350° and 10° have a difference of 20°, not 340°
     *
     * @param angle1 first angle in degrees
     * @param angle2 second angle in degrees
     * @return smallest angular difference (0-180)
     */
    public final int angleDifference(int angle1, int angle2) {
        // Only correct when the raw difference is at most 360; for 0 and 720 it returns -360.
        int diff = angle1 - angle2;
        diff = Math.abs(diff);
        return Math.min(diff, 360 - diff);
    }

    /**
     * Round angle to nearest horizontal axis (0 or 180 degrees)
     *
     * @param angle angle in degrees
     * @return snapped angle: 0 or 180
     */
    public final int snapToAxis(int angle) {
        // The +450 offset moves the split points to 90° and 270°, so for example 100° becomes 190
        // and snaps to 180, while 80° becomes 170 and snaps to 0.
        int normalized = (angle + 450) % 360;
        return (normalized / 180) * 180;
    }

    /**
     * Map a flip value as returned by {@link #getDirectionInfo(int)} to an angle
     *
     * @param flip flip value
     * @return 0 for flip 2, otherwise 180
     */
    public final int getFlipAngle(int flip) {
        if (flip == 2) {
            return 0;
        }
        return 180;
    }

    /**
     * Get the direction name for an angle
     *
     * @param finalAngle angle in degrees
     * @return direction name (e.g. "45", "from_90")
     */
    public final String getDirectionName(int finalAngle) {
        return (String) getDirectionInfo(finalAngle).getFirst();
    }

    /**
     * Only multiples of 45 are accepted; any other angle throws. Flip 2 means facing right (0..90
     * and 270..359), otherwise 1.
     */
    public final Pair getDirectionInfo(int angle) {
        // Normalize angle to 0-360 range
        int normalizedAngle = (angle + 360) % 360;

        int flip = (normalizedAngle >= 0 && normalizedAngle < 91) ||
                (270 <= normalizedAngle && normalizedAngle < 361) ? 2 : 1;

        String name;
        switch (normalizedAngle) {
            case 0:
                name = "0";
                break;
            case 45:
            case 135:
                name = "45";
                break;
            case 90:
                name = "90";
                break;
            case 225:
            case 315:
                name = "from_45";
                break;
            case 180:
                name = "0";
                break;
            case 270:
                name = "from_90";
                break;
            default:
                throw new IllegalStateException("Unexpected angle=" + normalizedAngle);
        }
        return new Pair(name, Integer.valueOf(flip));
    }

    /**
     * Accepts only multiples of 45 in the range -360..359; any other angle throws.
     */
    public final DirectionCategory getDirectionCategory(int degrees) {
        int normalizedAngle = (degrees + 360) % 360;
        switch (normalizedAngle) {
            case 0:
            case 180:
                return DirectionCategory.SIDE;
            case 45:
            case 90:
            case 135:
                return DirectionCategory.FRONT;
            case 225:
            case 270:
            case 315:
                return DirectionCategory.BACK;
            default:
                throw new IllegalStateException("Angle unexpected " + normalizedAngle);
        }
    }

    public final boolean isDiagonal(int angle) {
        return getAxisOrientation(angle) == AxisOrientation.DIAGONAL;
    }

    public final boolean isHorizontal(int angle) {
        return getAxisOrientation(angle) == AxisOrientation.HORIZONTAL;
    }

    public final boolean isVertical(int angle) {
        return getAxisOrientation(angle) == AxisOrientation.VERTICAL;
    }

    public final AxisOrientation getAxisOrientation(int degrees) {
        int normalizedDegrees = (degrees + 360) % 360;
        // An odd multiple of 45 counts as diagonal; any angle that is not a multiple of 45 falls
        // through and throws.
        if ((((normalizedDegrees + 360) % 360) / 45) % 2 == 1) {
            return AxisOrientation.DIAGONAL;
        }
        switch (normalizedDegrees) {
            case 0:
            case 180:
                return AxisOrientation.HORIZONTAL;
            case 90:
            case 270:
                return AxisOrientation.VERTICAL;
            default:
                throw new IllegalStateException("Angle unexpected " + normalizedDegrees);
        }
    }

    public final int normalizeAngle(int degrees) {
        // Shifts the angle before IntMath.normalize; for example 0 gives 180 - 180 = 0.
        int normalized = ((degrees + 180) % 360) - 180;
        return IntMath.normalize(normalized);
    }

    /**
     * Round a float angle to the nearest 45° increment
     *
     * @return rounded angle (0, 45, 90, 135, 180, 225, 270, or 315)
     */
    public final int roundToNearest45(float degrees) {
        // The +360 offset keeps inputs down to -360 non-negative so the +0.5 cast rounds them
        // correctly; for example 22.5 gives 382.5/45 + 0.5 = 9, then 405 % 360 = 45.
        float normalized = (degrees + 360.0f);
        int sector = (int) ((normalized / 45) + 0.5f);
        return (sector * 45) % 360;
    }

    /**
     * The side compass [angle] points to: 1 (left) from 90 to 270 exclusive, 2 (right) below 90 or
     * above 270, 0 for straight up or down (90, 270).
     */
    public final int sideOf(int angle) {
        int a = ((angle % 360) + 360) % 360;
        if (a == 90 || a == 270) return 0;
        return a > 90 && a < 270 ? 1 : 2;
    }

    public enum AxisOrientation {
        HORIZONTAL,  // 0° or 180°
        VERTICAL,    // 90° or 270°
        DIAGONAL     // 45°, 135°, 225°, 315°
        ;

        private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
    }

    public enum DirectionCategory {
        FRONT,  // 45°, 90°, 135°
        BACK,   // 225°, 270°, 315°
        SIDE    // 0°, 180°
        ;

        private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
    }

}
