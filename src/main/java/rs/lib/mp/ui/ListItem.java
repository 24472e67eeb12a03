package rs.lib.mp.ui;

/**
 * A row of a two-line list: its id, its title and the subtitle shown under it (null: none).
 */
public class ListItem {
    private final String id;
    private final String title;
    private String subtitle;

    public ListItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
