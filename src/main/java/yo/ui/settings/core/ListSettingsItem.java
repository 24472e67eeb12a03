package yo.ui.settings.core;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.core.event.BooleanProperty;

/**
 * A choice among options, kept in the order they were put: value to display name. The property
 * holds the chosen value.
 */
public class ListSettingsItem extends SettingsItem {
    private final Map<String, String> options = new LinkedHashMap<>();
    private final BooleanProperty<String> property = new BooleanProperty<>(null);

    public ListSettingsItem(String id, String title) {
        super(id, title);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public BooleanProperty<String> getProperty() {
        return property;
    }
}
