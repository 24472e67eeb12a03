package yo.ui.settings.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled category of rows; its own preference is only a header.
 */
public class GroupSettingsItem extends SettingsItem {
    private final List<SettingsItem> items = new ArrayList<>();

    public GroupSettingsItem(String id, String title) {
        super(id, title);
    }

    public List<SettingsItem> getItems() {
        return items;
    }

    public void add(SettingsItem item) {
        items.add(item);
    }

    /** The pages' name for add. */
    public void addChild(SettingsItem item) {
        add(item);
    }

    public void removeChildren() {
        items.clear();
    }
}
