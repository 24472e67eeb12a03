package yo.ui.settings.core;

import rs.core.event.BooleanProperty;

/**
 * A number row, such as the sound volume slider; valueProperty holds the number.
 */
public class IntSettingsItem extends SettingsItem {
    private final BooleanProperty<Integer> value = new BooleanProperty<>(0);

    public IntSettingsItem(String id) {
        super(id, null);
    }

    public BooleanProperty<Integer> valueProperty() {
        return value;
    }
}
