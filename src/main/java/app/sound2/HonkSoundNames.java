/*
 * Honk sound names for ids 2, 4, 8 and 9, each made of "honk-" plus CacheBuster's formatted id.
 */
package app.sound2;

import app.util.CacheBuster;

public final class HonkSoundNames {
    /**
     * INSTANCE is declared before SOUND_NAMES, so it already exists when the array initializer
     * calls buildSoundName.
     */
    public static final HonkSoundNames INSTANCE = new HonkSoundNames();
    private static final String[] SOUND_NAMES = new String[]{
            INSTANCE.buildSoundName(2),
            INSTANCE.buildSoundName(4),
            INSTANCE.buildSoundName(8),
            INSTANCE.buildSoundName(9)
    };

    private HonkSoundNames() {
    }

    public final String[] getSoundNames() {
        return SOUND_NAMES;
    }

    public final String buildSoundName(int id) {
        return "honk-" + CacheBuster.formatNumber(id);
    }
}
