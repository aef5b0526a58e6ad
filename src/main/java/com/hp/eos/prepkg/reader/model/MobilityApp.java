/*
 * Groups an app's name with its skins and hands the app's infixed path list to every skin at
 * construction.
 */
package com.hp.eos.prepkg.reader.model;

import java.util.List;

/**
 * An app of the pre-install package: its name, the paths that stay inside the package, and its
 * skins.
 */
public class MobilityApp {
    private final String appName;
    private final List<MobilityAppSkin> skins;

    public MobilityApp(String appName, List<String> infixedPaths, List<MobilityAppSkin> skins) {
        this.appName = appName;
        this.skins = skins;
        // Every skin gets the same list reference, so later changes to the caller's list show up
        // in each skin's isInfixed checks.
        for (MobilityAppSkin skin : skins) {
            skin.setInfixedPaths(infixedPaths);
        }
    }

    public String getAppName() {
        return appName;
    }

    public List<MobilityAppSkin> getSkins() {
        return skins;
    }
}
