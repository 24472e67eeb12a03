/*
 * Event of type "configurationChange" that carries an Android Configuration in a public field.
 */
package app.navigation;

import android.content.res.Configuration;

import rs.core.event.Event;

public class ConfigurationChangeEvent extends Event {
    public Configuration configuration;

    public ConfigurationChangeEvent(Configuration configuration) {
        super("configurationChange");
        this.configuration = configuration;
    }
}
