/*
 * Single-method contract that turns one untyped value into another, usable as a lambda.
 */
package app.util3;

public interface Mapper {
    Object apply(Object value);
}
