package yo.ui.settings.core;

/**
 * A row with a title and a summary; when clickable, clicks on its preference reach the fragment.
 * Rows are clickable unless a page says otherwise (the advanced page's Server and Send report rows
 * never set it).
 */
public class ClickableSettingsItem extends SettingsItem {
    private boolean clickable = true;

    public ClickableSettingsItem(String id, String title) {
        super(id, title);
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
