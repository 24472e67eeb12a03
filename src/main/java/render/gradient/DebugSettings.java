package render.gradient;

import app.thunder.ContextDelta;
import kotlin.text.StringsKt;

public final class DebugSettings {
    private boolean paused;
    public boolean all;
    public boolean size;

    public ContextDelta contextDelta;
    public boolean mist;

    /** The landscape context's change that came with this one, if any (the overcast reads it as context). */
    public ContextDelta getContext() {
        return contextDelta;
    }

    /**
     * Paused is stored privately with accessors; the other flags are public fields.
     */
    public final boolean getPaused() {
        return this.paused;
    }

    public final void setPaused(boolean value) {
        this.paused = value;
    }

    @Override
    public String toString() {
        // Multi-line dump of the flags and context delta; paused is left out.
        return StringsKt.trimIndent(
                "\n            all=" + this.all + "\n            size=" + this.size + "\n            mist=" + this.mist +
                        "\n            contextDelta...\n            " + this.contextDelta + "\n            "
        );
    }
}
