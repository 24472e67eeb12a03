package app.permission2;

import enums.EntryList;
import enums.EntryLists;

public enum PermissionType {
    STORAGE("storage"),
    LOCATION("location");

    private final String label;
    /**
     * Built once when the class loads, over every constant in declaration order.
     */
    private static final EntryList all = EntryLists.of(PermissionType.values());

    PermissionType(String label) {
        this.label = label;
    }
}
