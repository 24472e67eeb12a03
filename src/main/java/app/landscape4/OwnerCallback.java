package app.landscape4;

import rs.core.event.ChangeListener;
import rs.core.event.Event;

public final class OwnerCallback implements ChangeListener<Object> {
    public final NestLandscapeController owner;

    public OwnerCallback(NestLandscapeController owner) {
        this.owner = owner;
    }

    /**
     * Hands each event of the landscape (a NestEvent such as "openAlarmClock") to the owner; the
     * landscape's plain init signal carries none.
     */
    @Override
    public final void onEvent(Object value) {
        if (value != null) {
            this.owner.onNestEvent((Event) value);
        }
    }
}
