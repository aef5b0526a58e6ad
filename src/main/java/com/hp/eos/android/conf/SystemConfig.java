/*
 * Holds the container's startup settings (app identity, server addresses, storage, HTTP, proxy and
 * database options) and is built in one of two ways. The public constructor copies fields from a
 * CAPContainerOption via setOption. The static load method instead merges environment-prefixed
 * keys into a Properties set and runs the private constructor, which enforces required keys, fills
 * defaults and publishes the result in CURRENT. Most setters write the new value both to the field
 * and back into the stored Properties, so getProperties reflects the change. The preinstall
 * package path is resolved lazily on its first read.
 */
package com.hp.eos.android.conf;

import android.util.Log;

import com.hp.eos.android.exception.InitializeException;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class SystemConfig {
    /**
     * Assigned by the private constructor after it succeeds. The option-based constructor leaves
     * it untouched.
     */
    public static SystemConfig CURRENT;
    private static final String TAG = SystemConfig.class.getSimpleName();
    public static boolean isDebug = false;

    public CAPContainerOption getOption() {
        return mOption;
    }

    /**
     * Filled only by setOption, so it stays null for an instance created through load.
     */
    public CAPContainerOption mOption;

    /**
     * Copies the option's fields one by one. storageRequiredApps, databaseSystem and properties
     * are not touched here and keep their field-initializer defaults.
     */
    public void setOption(CAPContainerOption option) {
        this.mOption = option;
        this.env = option.env;
        this.appName = option.app_name;
        this.appVersion = option.app_version;
        this.appBootstrap = option.app_bootstrap;
        this.serverHttp = option.http_serverAddress;
        this.serverHttps = option.http_serverAddress;
        this.httpUserAgent = option.http_userAgentSuffix;
        this.httpTimeout = option.http_timeout;
        // toUpperCase makes the enum lookup case-insensitive. A value with no matching constant
        // throws IllegalArgumentException, and a null storage throws NullPointerException.
        this.storage = Storage.valueOf(option.storage.toUpperCase());
        this.storageHome = option.storage_home;
        // True only for "prod" in any letter case; a null or any other mode gives false.
        this.storageProdMode = "prod".equalsIgnoreCase(option.storage_mode);
        this.storageMinLimit = option.storage_minlimit;
        this.preInstallPackagePath = option.preInstallPackagePath;
        this.fileprovider = option.fileprovider;
        this.httpProxyHost = option.httpProxyHost;
        this.httpProxyPort = option.httpProxyPort;
        this.imagesavedir = option.imagesavedir;
    }

    /**
     * 创建配置
     *
     * @param option
     */
    public SystemConfig(CAPContainerOption option) {
        setOption(option);
    }


    /**
     * 获取环境配置
     *
     * @param env        环境参数
     * @param properties 配置属性
     * @return
     * @throws InitializeException 加载异常
     */
    public static SystemConfig load(String env, Properties properties) throws InitializeException {
        //加载环境属性
        String envPrefix = "%" + env + '.';
        // Iterates over a snapshot array of the keys, because setProperty below may add new keys
        // while the loop runs.
        for (Object key : properties.keySet().toArray()) {
            String name = (String) key;
            if (name.startsWith(envPrefix)) {
                // Strips the prefix, so an override wins over the base key. For example, with env
                // "dev", "%dev.server.http=x" sets "server.http=x"; the prefixed key itself stays
                // in the set.
                properties.setProperty(name.substring(envPrefix.length()), properties.getProperty(name));
            }
        }
        // Any ConfigurationException is logged and rethrown as InitializeException, whose message
        // text is fetched from CAPManager by key.
        try {
            return new SystemConfig(env, properties);
        } catch (ConfigurationException e) {
            Log.e(TAG, "Unable to load the SystemConfig from the app.properties.", e);
            throw new InitializeException(CAPManager.getString("boot_error_property_notfound"));
        }
    }

    /**
     * Field initializers have already run, so any field this body does not assign keeps its
     * declared default.
     */
    private SystemConfig(String env, Properties properties) throws ConfigurationException {
        this.env = env;
        //加载必要属性
        //app.name
        this.appName = properties.getProperty("app.name");
        // app.name is required, and the exception message is the missing key. It also serves as
        // the default for storage.home.
        if (StringUtils.isEmpty(appName)) {
            throw new ConfigurationException("app.name");
        }
        if (properties.containsKey("storage.imagesavedir")) {
            this.imagesavedir = properties.getProperty("storage.imagesavedir");
        }

        if (properties.containsKey("fileprovider")) {
            this.fileprovider = properties.getProperty("fileprovider");
        }

        // Handles a present but empty storage.imagesavedir; an absent key already keeps the
        // initializer value.
        if (StringUtils.isEmpty(imagesavedir)) {
            imagesavedir = "mkdownload";
        }
        //app.version
        this.appVersion = properties.getProperty("app.version", "0.0.0");
        //app.bootstrap
        this.appBootstrap = properties.getProperty("app.bootstrap", "Bootstrap");
        // Unlike app.version, an empty app.bootstrap is reset to the default as well.
        if (StringUtils.isEmpty(appBootstrap)) {
            appBootstrap = "Bootstrap";
        }
        //server.http
        this.serverHttp = properties.getProperty("server.http");
        if (StringUtils.isEmpty(serverHttp)) {
            throw new ConfigurationException("server.http");
        }
        //server.https
        this.serverHttps = properties.getProperty("server.https");
        if (StringUtils.isEmpty(serverHttps)) {
            // 如果不存在https 则默认使用http
            this.serverHttps = this.serverHttp;
        }
        //storage
        this.storage = Storage.valueOf(properties.getProperty("storage", Storage.AUTO.toString()).toUpperCase());
        //storage.home
        this.storageHome = properties.getProperty("storage.home", this.appName);
        //storage.mode
        this.storageProdMode = "prod".equalsIgnoreCase(properties.getProperty("storage.mode"));
        //storage.minlimit
        this.storageMinLimit = NumberUtils.toLong(properties.getProperty("storage.minlimit"), 300L);
        //storage.requiredApps
        String[] requiredApps = StringUtils.split(properties.getProperty("storage.requiredApps"), ",");
        this.storageRequiredApps = requiredApps;
        if (this.storageRequiredApps == null || this.storageRequiredApps.length == 0) {
            this.storageRequiredApps = new String[]{"Bootstrap", "framework"};
        }
        //http.timeout
        this.httpTimeout = NumberUtils.toInt(properties.getProperty("http.timeout"), 10000);
        //http.userAgent
        this.httpUserAgent = properties.getProperty("http.userAgent", "EOS Client");
        this.httpProxyHost = properties.getProperty("http.proxyHost", "");
        // The proxy host defaults to an empty string and the port to 8080 when absent or invalid.
        this.httpProxyPort = NumberUtils.toInt(properties.getProperty("http.proxyPort"), 8080);
        //database.system
        this.databaseSystem = properties.getProperty("database.system");
        if (StringUtils.isEmpty(databaseSystem)) {
            this.databaseSystem = DEFAULT_SYSTEM_DATABASE;
        }
        // Keeps the caller's Properties object, including the merged environment keys, so later
        // setters write into that same instance.
        this.properties = properties;
        // Published last, so a ConfigurationException thrown above leaves the previous CURRENT in
        // place.
        SystemConfig.CURRENT = this;
    }

    public String getImagesavedir() {
        return imagesavedir;
    }

    /**
     * 环境
     */
    private String env;
    /**
     * 应用名称
     */
    private String appName;
    /**
     * 应用的版本号
     */
    private String appVersion = "0.0.0";
    /**
     * 默认启动页面
     */
    private String appBootstrap = "Bootstrap";
    /**
     * 服务器HTTP地址
     */
    private String serverHttp;
    /**
     * 服务器HTTPS地址
     */
    private String serverHttps;
    /**
     * 物理文件位置
     */
    private Storage storage;
    /**
     * 物理文件主目的录名称
     */
    private String storageHome;
    /**
     * 是否为生产存储模式
     */
    private boolean storageProdMode;
    /**
     * 最小存储空间限制
     */
    private long storageMinLimit = 300L;
    /**
     * 必须要下载的应用列表
     */
    private String[] storageRequiredApps = new String[]{"Bootstrap", "framework"};
    /**
     * HTTP超时时间
     */
    private int httpTimeout = 10000;
    /**
     * HTTP用户代理
     */
    private String httpUserAgent;
    /**
     * 代理主机
     */
    private String httpProxyHost;
    /**
     * 代理端口
     */
    private int httpProxyPort = 8080;
    /**
     * 系统数据库名称
     */
    private String databaseSystem = DEFAULT_SYSTEM_DATABASE;

    /**
     * Starts empty; on the option path it stays empty except for values that later setters write.
     */
    private Properties properties = new Properties();

    /**
     * 预置包的路径
     */
    private String preInstallPackagePath;

    /**
     * fileprovider
     */
    private String fileprovider = "fileprovider";

    /**
     * pic save temp folder
     */
    private String imagesavedir = "mkdownload";

    /**
     * 默认的系统数据库文件名称
     */
    public static final String DEFAULT_SYSTEM_DATABASE = "eos.sqlite";


    public String getEnv() {
        return env;
    }

    public String getAppName() {
        return appName;
    }

    public String getFileprovider() {
        return fileprovider;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppBootstrap() {
        return appBootstrap;
    }

    public String getServerHttp() {
        return serverHttp;
    }

    public String getServerHttps() {
        return serverHttps;
    }

    public Storage getStorage() {
        return storage;
    }

    public String getStorageHome() {
        return storageHome;
    }

    public boolean isStorageProdMode() {
        return storageProdMode;
    }

    public String[] getStorageRequiredApps() {
        return storageRequiredApps;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    /**
     * The version is appended on every call, e.g. "EOS Client" with version "1.2.0" gives "EOS
     * Client/1.2.0".
     */
    public String getHttpUserAgent() {
        return this.httpUserAgent + '/' + this.appVersion;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }

    public void setHttpProxyPort(int httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public String getSystemDatabase() {
        return databaseSystem;
    }

    public long getStorageMinLimit() {
        return storageMinLimit;
    }

    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Unlike most setters, this one and the proxy, required-apps and preinstall-path setters do
     * not write to properties.
     */
    public void setEnv(String env) {
        this.env = env;
    }

    public void setAppName(String appName) {
        this.appName = appName;
        properties.setProperty("app.name", appName);
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        properties.setProperty("app.version", appVersion);
    }

    public void setAppBootstrap(String appBootstrap) {
        this.appBootstrap = appBootstrap;
        properties.setProperty("app.bootstrap", appBootstrap);
    }

    public void setServerHttp(String serverHttp) {
        this.serverHttp = serverHttp;
        properties.setProperty("server.http", serverHttp);
    }

    public void setServerHttps(String serverHttps) {
        this.serverHttps = serverHttps;
        properties.setProperty("server.https", serverHttps);
    }

    public void setStorage(String storage) {
        // Case-insensitive enum lookup, as in the constructors.
        this.storage = Storage.valueOf(storage.toUpperCase());
        properties.setProperty("storage", storage);
    }

    public void setStorageHome(String storageHome) {
        this.storageHome = storageHome;
        properties.setProperty("storage.home", storageHome);
    }

    /**
     * Stored as "true" or "false", not as a mode name.
     */
    public void setStorageProdMode(boolean storageProdMode) {
        this.storageProdMode = storageProdMode;
        properties.setProperty("storage.mode", String.valueOf(storageProdMode));
    }

    public void setStorageMinLimit(long storageMinLimit) {
        this.storageMinLimit = storageMinLimit;
        properties.setProperty("storage.minlimit", String.valueOf(storageMinLimit));
    }

    public void setStorageRequiredApps(String[] storageRequiredApps) {
        this.storageRequiredApps = storageRequiredApps;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
        properties.setProperty("http.timeout", String.valueOf(httpTimeout));
    }

    public void setHttpUserAgent(String httpUserAgent) {
        this.httpUserAgent = httpUserAgent;
        properties.setProperty("http.userAgent", httpUserAgent);
    }

    /**
     * Properties, being a Hashtable, throws NullPointerException on a null value, so null is kept
     * only in the field. The other mirroring setters pass their value through without this guard.
     */
    public void setDatabaseSystem(String databaseSystem) {
        this.databaseSystem = databaseSystem;
        if (databaseSystem != null) {
            properties.setProperty("database.system", databaseSystem);
        }
    }

    public void setImagesavedir(String imagesavedir) {
        this.imagesavedir = imagesavedir;
        properties.setProperty("storage.imagesavedir", imagesavedir);
    }

    /**
     * 预安装路径位置
     *
     * @return
     */
    public String getPreInstallPackagePath() {
        //如果没有设置的话，则使用默认的路径
        if (preInstallPackagePath == null) {
            // The default path is filesDir/lib/libapps.so, with the lib directory created if
            // needed. CAPManager.appContext must already be set.
            File lib = new File(CAPManager.appContext.getFilesDir(), "lib");
            if (!lib.exists()) lib.mkdirs();
            // The result is cached in the field, so later calls skip this block unless
            // setPreInstallPackagePath resets it to null.
            preInstallPackagePath = new File(lib, "libapps.so").getAbsolutePath();
        }
        return preInstallPackagePath;
    }

    public void setPreInstallPackagePath(String preInstallPackagePath) {
        this.preInstallPackagePath = preInstallPackagePath;
    }
}
