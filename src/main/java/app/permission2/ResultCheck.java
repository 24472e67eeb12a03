/*
 * Abstract check that reduces an array of int results to one boolean.
 */
package app.permission2;

public abstract class ResultCheck {
    public abstract boolean checkResults(int[] results);
}
