/*
 * Declares an empty abstract class with no fields or methods, adding no behavior.
 */
package app.properties;

public abstract class BaseFragmentStub {
}
