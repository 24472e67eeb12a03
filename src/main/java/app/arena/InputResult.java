package app.arena;

import enums.EnumEntries;
import enums.EnumEntriesFactory;

/**
 * Outcome of handling an input event.
 */
public enum InputResult {
    ACCEPT,
    REJECT,
    PASS;

    private static final EnumEntries lookup = EnumEntriesFactory.create(values());
}
