/*
 * Single-method interface that yields a float from each run() call.
 */
package app.sound;

public interface FloatSupplier {
    float run();
}
