/*
 * Stand-in for the Alipay SDK's environment switch, which no registry serves here. With no
 * payment service behind PayTask, there is no environment to switch to.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE, SANDBOX
    }

    /**
     * Empty here; the SDK switches to its sandbox.
     */
    public static void setEnv(EnvEnum value) {
    }
}
