package yo.ui.settings.core;

import rs.core.event.EventDispatcher;

/**
 * One row of a settings page. SettingsListFragment binds it to the preference whose key is the
 * item's id. update() lets an item recompute what it shows; invalidate() runs it and signals the
 * change to the page.
 */
public class SettingsItem {
    private final String id;
    private String title;
    private String summary;
    private boolean enabled = true;
    private boolean visible = true;
    private boolean dividerVisible = true;
    private final EventDispatcher<SettingsItem> changeSignal = new EventDispatcher<>();

    public SettingsItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    /**
     * The preference key, which is the id.
     */
    public String getKey() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDividerVisible() {
        return dividerVisible;
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }

    public EventDispatcher<SettingsItem> changeSignal() {
        return changeSignal;
    }

    public void update() {
    }

    public void invalidate() {
        update();
        changeSignal.dispatch(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + id;
    }
}
