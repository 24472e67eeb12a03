package eraser.viewmodel;

/**
 * A predicate: isNameTaken returns true when the given name is already used.
 */
public interface LandscapeNameChecker {
	boolean isNameTaken(String text);
}
