/*
 * Immutable event of type "sound" that carries a channel number and a flags value, both fixed at
 * construction.
 */
package app.event;

import rs.core.event.Event;

public final class SoundEvent extends Event {
    private final int channel;
    private final int flags;

    public SoundEvent(int channel, int flags) {
        super("sound");
        this.channel = channel;
        this.flags = flags;
    }

    public final int getChannel() {
        return this.channel;
    }

    public final int getFlags() {
        return this.flags;
    }
}
