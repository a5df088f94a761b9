/*
 * Event of type "configurationChange" carrying a new Android Configuration to listeners in a
 * public field.
 */
package app.main;

import android.content.res.Configuration;

import rs.lib.mp.event.Event;

public class ConfigurationChangeEvent extends Event {
    public Configuration configuration;

    public ConfigurationChangeEvent(Configuration configuration) {
        super("configurationChange");
        this.configuration = configuration;
    }
}
