/*
 * Holds an environment name together with its container options.
 */
package com.solrotor.tni.model;

import com.hp.eos.android.conf.CAPContainerOption;

public class EnvConfig {
    public String env;
    public CAPContainerOption options;
}
