package com.hp.eos.android.conf;

/**
 * A configuration value is missing; the message names it.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
