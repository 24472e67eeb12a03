package app.view;

/**
 * Empty base type for presenters.
 */
public abstract class PresenterBase {
}
