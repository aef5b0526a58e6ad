/*
 * Looks up an installed app's version string from its app id.
 */
package com.hp.eos.android.sandbox.app;

/**
 * Tells the version of an installed app.
 */
public interface ManifestVersionMapping {
    String getVersion(String appId);
}
