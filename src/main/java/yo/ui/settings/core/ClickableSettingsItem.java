package yo.ui.settings.core;

/**
 * A row with a title and a summary; when clickable, clicks on its preference reach the fragment.
 */
public class ClickableSettingsItem extends SettingsItem {
    private boolean clickable = false;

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
