package yo.ui.settings.core;

import rs.core.event.BooleanProperty;

/**
 * An on/off row; its property holds the checked state and tells listeners of each change.
 */
public class SwitchSettingsItem extends ClickableSettingsItem {
    private final BooleanProperty<Boolean> property = new BooleanProperty<>(false);

    public SwitchSettingsItem(String id, String title) {
        super(id, title);
    }

    public BooleanProperty<Boolean> getProperty() {
        return property;
    }

    /** The pages' name for getProperty. */
    public BooleanProperty<Boolean> checkedProperty() {
        return property;
    }
}
