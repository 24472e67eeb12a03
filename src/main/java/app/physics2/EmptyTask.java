/*
 * Command that does nothing and finishes as soon as it is started.
 */
package app.physics2;

public final class EmptyTask extends Command {

    private final String name;

    public EmptyTask() {
        this.name = "empty";
    }

    @Override
    public void start() {
        finish();
    }

    @Override
    public String getName() {
        return this.name;
    }
}
