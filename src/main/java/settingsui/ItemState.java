package settingsui;

/**
 * A switch row a view model hands its screen: which one (id), its title, whether it shows, takes
 * input and is checked.
 */
public class ItemState {
    public int id;
    public String title;
    public boolean visible;
    public boolean enabled = true;
    private boolean checked;

    public ItemState(boolean visible) {
        this.visible = visible;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
