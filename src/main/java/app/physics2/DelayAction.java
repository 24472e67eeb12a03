/*
 * Command that counts a delay in milliseconds down on each update, scaled by the script's time
 * scale, and finishes once the count reaches zero or a stop is requested.
 */
package app.physics2;

public final class DelayAction extends Command {

    private final String name;
    private long remainingMs;

    public DelayAction(long remainingMs) {
        this.remainingMs = remainingMs;
        this.name = "delay(" + remainingMs + "ms)";
    }

    @Override
    public void start() {
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void requestStop() {
        super.requestStop();
        this.remainingMs = 0L;
        finish();
    }

    @Override
    public void update(float delta) {
        // At most 50 ms are counted down per update.
        long dt = Math.min(50, (int) (getScript().getTimeScale() * delta * 1000));
        // With time scale 1 and delta 0.016 s, dt is 16, so a 100 ms delay ends on the seventh
        // update, at 112 ms.
        this.remainingMs -= dt;
        if (this.remainingMs <= 0) {
            finish();
        }
    }
}
