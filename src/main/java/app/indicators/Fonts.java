/*
 * Singleton that hands out font family names, a light and a regular sans-serif family.
 */
package app.indicators;

public final class Fonts {
	public static final Fonts instance = new Fonts();
	private static final String regularFamily = "sans-serif";

	private Fonts() {
	}

	public final String getLightFamily() {
		return "sans-serif-light";
	}

	public final String getRegularFamily() {
		return regularFamily;
	}
}
