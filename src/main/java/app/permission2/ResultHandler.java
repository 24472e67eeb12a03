/*
 * Abstract handler given an array of int results that returns nothing.
 */
package app.permission2;

public abstract class ResultHandler {
    public abstract void handleResult(int[] results);
}
