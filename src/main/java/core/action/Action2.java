/*
 * Base type for an action; subclasses supply the no-argument execute.
 */
package core.action;

public abstract class Action2 {

    public abstract void execute();
}
