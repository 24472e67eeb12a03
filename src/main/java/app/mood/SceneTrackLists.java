/*
 * A singleton that returns three fixed lists of paths: outdoor scenes, indoor scenes and head
 * tracks.
 */
package app.mood;

public final class SceneTrackLists {
    public static final SceneTrackLists INSTANCE = new SceneTrackLists();
    private static final String[] outScenes = new String[]{"home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out"};
    private static final String[] inScenes = new String[]{"home_in/scene", "home_in/direct", "home_in", "home_in/scene_pig2"};
    private static final String[] headTracks = new String[]{"tracks/head1/right_profil", "tracks/head1/34", "tracks/head1/34_to_anfas", "tracks/head1/anfas_to_flip34"};

    private SceneTrackLists() {
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes the list for every
     * other caller. The same holds for the other two getters.
     */
    public final String[] getOutScenePaths() {
        return outScenes;
    }

    public final String[] getInScenePaths() {
        return inScenes;
    }

    public final String[] getHeadTrackPaths() {
        return headTracks;
    }
}
