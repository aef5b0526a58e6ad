/*
 * Extends the container's application to keep a static reference to itself and to read
 * app.properties from the assets. getInstance is valid only after onCreate has run. getPushkey
 * loads the properties on every call and returns the push.key entry, or null when the file cannot
 * be read or has no such key.
 */
package com.solrotor.tni.app;

import com.hp.eos.android.CAPApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application of this app: the container's application, reachable from anywhere, with the
 * push key of app.properties ("push.key").
 */
public class AbsApplication extends CAPApplication {
    private static AbsApplication instance;

    @Override
    public void onCreate() {
        // Set before the container starts up, so code run from super.onCreate can already call
        // getInstance.
        instance = this;
        super.onCreate();
    }

    public static AbsApplication getInstance() {
        return instance;
    }

    /** The settings of assets/app.properties. */
    public Properties getProperties() throws IOException {
        Properties properties = new Properties();
        // Read fresh on each call; the stream is closed even when loading fails.
        InputStream in = getAssets().open("app.properties");
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    public String getPushkey() {
        try {
            return getProperties().getProperty("push.key");
        } catch (IOException e) {
            return null;
        }
    }
}
