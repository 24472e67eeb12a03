package animal;

import Y0.a_2;
import Y0.b_2;

public enum CatPose {
    STAND,
    SIT,
    LIE,
    LIE_ON_PAWS,
    LIE_SIDE,
    LIE_BACK;

    /**
     * Computed once from values(), in declaration order, with STAND first.
     */
    private static final a_2 ENTRIES = b_2.a(CatPose.values());
}
