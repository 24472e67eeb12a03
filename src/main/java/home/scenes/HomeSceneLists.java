/*
 * A singleton that returns the home scene names: one indoor list and one outdoor list. The getters
 * return the shared arrays rather than copies, so edits made through them are seen by every
 * caller.
 */
package home.scenes;

public final class HomeSceneLists {
    public static final HomeSceneLists INSTANCE = new HomeSceneLists();
    private static final String[] outScenes = new String[]{"home_out/default", "home_out/default2"};
    private static final String[] inScenes = new String[]{"home_in/default"};

    private HomeSceneLists() {
    }

    public final String[] getInSceneNames() {
        return inScenes;
    }

    public final String[] getOutSceneNames() {
        return outScenes;
    }
}
