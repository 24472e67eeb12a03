package app.landscape4;

import callback.Callback1;

public final class OwnerCallback implements Callback1 {
    public final NestLandscapeController owner;

    public OwnerCallback(NestLandscapeController owner) {
        this.owner = owner;
    }

    /**
     * The argument only goes to the check call; onNestEvent always receives null as its second
     * value.
     */
    @Override
    public final Object invoke(Object obj) {
        androidx.appcompat.app.F_2.a(obj);
        return NestLandscapeController.onNestEvent(this.owner, null);
    }
}
