package com.hp.eos.android.conf;

/**
 * The configuration given in code instead of app.properties (CAPManager.setDefaultConfig).
 */
public class CAPContainerOption {
    public String env;
    public String app_name;
    public String app_version;
    public String app_bootstrap;
    public String http_serverAddress;
    public String http_userAgentSuffix;
    public int http_timeout = 10000;
    public String storage = "auto";
    public String storage_home;
    public String storage_mode;
    public long storage_minlimit = 300L;
    public String preInstallPackagePath;
    public String fileprovider = "fileprovider";
    public String httpProxyHost = "";
    public int httpProxyPort = 8080;
    public String imagesavedir = "mkdownload";
}
