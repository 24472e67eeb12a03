/*
 * A mutable bag of load parameters, built by calling setters and read back later: a name, a
 * description, an actor location and a nested Settings2. Every field starts as null until it is
 * set.
 */
package app.animation;

import village.sprite.ActorSettings;

public final class LoadParams {
    private String name;
    private String description;
    private ActorSettings location;
    private Settings2 settings;

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    public final ActorSettings getLocation() {
        return location;
    }

    public final Settings2 getSettings() {
        return settings;
    }

    /**
     * Unlike getSettings, this never returns null: it throws IllegalStateException when
     * setSettings has not been called or was given null.
     */
    public final Settings2 requireSettings() {
        Settings2 settings = this.settings;
        if (settings == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return settings;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setLocation(ActorSettings actorSettings) {
        this.location = actorSettings;
    }

    public final void setSettings(Settings2 settings) {
        this.settings = settings;
    }

    /**
     * Nested settings with two flags. enabled starts true and expanded starts false.
     */
    public static final class Settings2 {
        private boolean enabled = true;
        private boolean expanded;

        public final boolean isEnabled() {
            return enabled;
        }

        public Settings2() {}

        public final void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
