package app.navigation;

import android.content.res.Configuration;

import rs.core.event.ItemSource;

/**
 * Event payload carrying the new Configuration under the name "configurationChange".
 */
public class ConfigurationChangeEvent extends ItemSource {
    public Configuration configuration;

    public ConfigurationChangeEvent(Configuration configuration) {
        super("configurationChange");
        this.configuration = configuration;
    }
}
