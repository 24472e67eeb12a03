package eraser.viewmodel;

/**
 * A predicate: matches returns true when the given text is accepted.
 */
public interface LandscapeNameChecker {
	boolean matches(String text);
}
