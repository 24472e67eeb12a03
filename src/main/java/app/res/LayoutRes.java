/*
 * Each static field is an int id from R.layout, copied when the class is first loaded; passing one
 * to a LayoutInflater gives the view, while reading the field itself inflates nothing and holds no
 * view.
 */
package app.res;

import yo.app.R;

/**
 * Layouts of dialogs, list rows and notifications, handed out from R.
 */
public abstract class LayoutRes {
    public static int alertCheckbox = R.layout.alert_checkbox;
    public static int backgroundLayout = R.layout.background_layout;
    public static int dialogWithCheckbox = R.layout.dialog_with_checkbox;
    public static int errorLayout = R.layout.error_layout;
    public static int progressLayout = R.layout.progress_layout;
    public static int storagePermissionDialog = R.layout.storage_permission_dialog;
    public static int transient_notification = R.layout.transient_notification;
    public static int two_line_item = R.layout.two_line_item;
    public static int unlockDialog = R.layout.unlock_dialog;
    public static int unlockDialogNew = R.layout.unlock_dialog_new;
}
