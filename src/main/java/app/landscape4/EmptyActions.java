/*
 * Holds one static method, noop, which does nothing when called.
 */
package app.landscape4;

public abstract class EmptyActions {

    public static void noop() {
    }
}
