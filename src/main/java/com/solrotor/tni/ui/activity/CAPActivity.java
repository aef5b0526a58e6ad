/*
 * Boots the container and hosts its pages. onCreate loads the properties and SystemConfig, then
 * builds the GlobalSandbox from a root path and the bootstrap app id, and installs the app's
 * dialog classes. It then creates the page and install controllers and either asks for an env or
 * starts the sandbox at once. The sandbox calls back through InstallControllCallBack to register
 * widgets and services, and finally calls initLuaPages to push the first page. Activity results go
 * to the page controller first and then, by request code, to HtmlInterface, while lifecycle events
 * are passed on to CAPManager and CapLifeManager.
 */
package com.solrotor.tni.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.hp.eos.android.activity.CameraActivity;
import com.hp.eos.android.activity.InstallControllCallBack;
import com.hp.eos.android.activity.InstallController;
import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.CapLifeManager;
import com.hp.eos.android.conf.Storage;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.service.dialog.DialogFactory;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.RootLayout;
import com.image.view.ImageSelectorActivity;
import com.solrotor.tni.R;
import com.solrotor.tni.app.AbsApplication;
import com.solrotor.tni.camera.CameraBankActivity;
import com.solrotor.tni.cus.widget.HtmlInterface;
import com.solrotor.tni.dialog.CBusyDialog;
import com.solrotor.tni.dialog.CProgressDialog;
import com.solrotor.tni.cus.widget.WebViewWidget;
import com.solrotor.tni.service.LUA_CopyFileServiceImpl;
import com.solrotor.tni.service.NotifyService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The launcher: loads app.properties, creates the global sandbox, the page controller and the
 * install controller, and starts the sandbox; once the built-in apps are in, it shows the
 * bootstrap app's first page.
 */
public class CAPActivity extends FragmentActivity implements InstallControllCallBack, SizeManager {
    private static final String TAG = CAPActivity.class.getSimpleName();
    /** Request code of the ID card photo; openit's mode is added to it. */
    public static final int REQUEST_ID_CARD = 300;
    /** Request code of HtmlInterface's system camera (callCamera). */
    public static final int REQUEST_CAMERA = 67;

    /**
     * The live activity, set in onCreate and cleared in onDestroy only while it still refers to
     * that same activity.
     */
    public static CAPActivity instance;

    private Properties properties;
    private GlobalSandbox globalSandbox;
    private PageControllerImpl pageController;
    private RootLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_cap);
        rootLayout = (RootLayout) findViewById(R.id.root_layout);
        CAPManager.setCurrentActivity(this);

        final SystemConfig config;
        try {
            properties = ((AbsApplication) getApplication()).getProperties();
            // A missing env property is passed on as an empty string.
            config = SystemConfig.load(properties.getProperty("env", ""), properties);
        } catch (IOException | InitializeException e) {
            Log.e(TAG, "Unable to load app.properties.", e);
            CAPManager.alert("Error", e.getLocalizedMessage(), "OK");
            // After a failed load the activity stays open with its layout but has no sandbox or
            // page controller, which is why the result and back handlers check pageController for
            // null.
            return;
        }
        // Published as the container-wide default before the sandbox is built from the same
        // config.
        CAPManager.DEFAULT_CONFIG = config;

        GlobalSandbox.GlobalRootPath rootPath = new GlobalSandbox.GlobalRootPath() {
            @Override
            public File getRootFile() {
                // With INTERNAL storage the app's files dir is the root. Otherwise the external
                // files dir is used, falling back to the files dir when getExternalFilesDir
                // returns null.
                File external = config.getStorage() == Storage.INTERNAL ? null : getExternalFilesDir(null);
                return external != null && config.getStorage() != Storage.INTERNAL ? external : getFilesDir();
            }

            @Override
            public String boot() {
                return config.getAppBootstrap();
            }
        };
        globalSandbox = new GlobalSandbox(this, rootPath);
        globalSandbox.setConfig(config);
        rootLayout.setGlobalSandbox(globalSandbox);
        // the app's own busy and progress overlays
        DialogFactory.BUSY_DIALOG = CBusyDialog.class;
        DialogFactory.PROGRESS_DIALOG = CProgressDialog.class;
        globalSandbox.dialogService.initDialogService(rootLayout, this);
        pageController = new PageControllerImpl(getSupportFragmentManager(), globalSandbox, R.id.page_container, this);
        InstallController installController = new InstallController(this, globalSandbox, this);
        // StringUtils.split gives null when envs is missing, so the env question is asked only
        // when envs is listed and env is absent. An env set in the properties always skips the
        // question.
        String[] envs = StringUtils.split(properties.getProperty("envs"), ',');
        if (properties.getProperty("env") == null && envs != null) {
            // no env set: the user picks one of the listed ones ("<key>=<label>"), which starts the sandbox
            installController.askForEnv(properties, Arrays.asList(envs), rootPath, pageController, installController);
        } else {
            globalSandbox.start(pageController, installController);
        }
    }

    /** The size of the page container, in pixels. */
    @Override
    public ESize getSize() {
        // Before the first layout pass the root layout measures 0 by 0, so the display's full
        // pixel size is used instead.
        int width = rootLayout.getWidth();
        int height = rootLayout.getHeight();
        if (width == 0 || height == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
        }
        return new ESize(width, height);
    }

    @Override
    public void initialEnvironment(GlobalSandbox server) {
    }

    /** The WeChat app id of app.properties ("weixin.appId"); without one WeChat is not offered. */
    @Override
    public String getWeixinID() {
        return properties.getProperty("weixin.appId");
    }

    @Override
    public void registerWidgets() {
        // Makes the model type "webview" build the app's WebViewWidget.
        WidgetFactory.register("webview", WebViewModel.class, WebViewWidget.class);
    }

    @Override
    public void registerGlobalServices(GlobalSandbox server) {
        // copyfile and notify are the names the two services are registered under in the sandbox's
        // registry, with this activity passed along.
        server.getESRegistry().registerService("copyfile", LUA_CopyFileServiceImpl.class, this);
        server.getESRegistry().registerService("notify", NotifyService.class, this);
    }

    @Override
    public void installResources() {
    }

    /** Shows the bootstrap app's first page. */
    @Override
    public void initLuaPages() {
        Action action = new Action();
        // Only the application id is set, to the configured bootstrap app, and its AppContext is
        // built from null.
        action.setApplicationId(globalSandbox.getConfig().getAppBootstrap());
        action.setAppContext(new AppContext(null));
        pageController.push(action);
    }

    @Override
    public void onSystemStop() {
        // Both a system stop and a failed initialisation close the activity.
        finish();
    }

    @Override
    public void dealInitializeException() {
        finish();
    }

    /** Takes a photo of an ID card: mode 1 its front, 2 its back. */
    public void openit(int mode) {
        // ID-card photos use the container's CameraActivity directly and write to idcard<mode>.jpg
        // in the external cache.
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(idCardFile(mode)));
        // Mode 2 gives request code 302, which onActivityResult maps back to idcard2.jpg by
        // subtracting REQUEST_ID_CARD.
        startActivityForResult(intent, REQUEST_ID_CARD + mode);
    }

    private File idCardFile(int mode) {
        return new File(getExternalCacheDir(), "idcard" + mode + ".jpg");
    }

    /** Hands the web page's picked and taken images back to it through HtmlInterface. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pageController != null) {
            // The page controller sees every result first, including the ones handled below, so
            // callbacks registered with it get their codes whatever happens here.
            pageController.onActivityResult(requestCode, resultCode, data);
        }
        boolean ok = resultCode == RESULT_OK;
        if (requestCode == ImageSelectorActivity.REQUEST_IMAGE && ok) {
            // The picked paths reach the page as one comma-separated string: a.jpg and b.jpg
            // become "a.jpg,b.jpg".
            ArrayList<String> paths = data.getStringArrayListExtra(ImageSelectorActivity.REQUEST_OUTPUT);
            HtmlInterface.dealImages(new StringBuffer(TextUtils.join(",", paths)));
        } else if (requestCode == REQUEST_CAMERA && ok) {
            // The photo's path is taken from HtmlInterface.cameraPath, not from the result intent.
            HtmlInterface.dealImageforOsCamera(new StringBuffer(HtmlInterface.cameraPath));
        } else if ((requestCode == REQUEST_ID_CARD + 1 || requestCode == REQUEST_ID_CARD + 2) && ok) {
            // Only codes 301 and 302 with RESULT_OK reach here. Subtracting REQUEST_ID_CARD gives
            // back the mode, so openit's own file is read.
            HtmlInterface.dealImage(photoAnswer(idCardFile(requestCode - REQUEST_ID_CARD)), "idcard");
        } else if (requestCode == CameraBankActivity.REQUEST_BANK_CARD + 1) {
            // Bank cards are the only photos answered when cancelled as well: a cancelled shot
            // sends an empty buffer tagged "bankcancle" instead of the photo tagged "bankcard".
            HtmlInterface.dealImage(ok ? photoAnswer(CameraBankActivity.getPhotoFile(this)) : new StringBuffer(),
                    ok ? "bankcard" : "bankcancle");
        }
    }

    /** {"path", "base64"} of a taken photo, the base64 of it scaled to the screen. */
    private StringBuffer photoAnswer(File photo) {
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("path", photo.getAbsolutePath());
        answer.put("base64", HtmlInterface.getBase64String(HtmlInterface.getSmallBitmap(photo.getAbsolutePath()), 80));
        // The JSON text is wrapped in a StringBuffer because the HtmlInterface handlers take one.
        return new StringBuffer(new JSONObject(answer).toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers go on to CAPManager after the fragment activity has handled them.
        CAPManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The top page may keep the back key (interceptNavBack) or answer it (onNavBack). */
    @Override
    public void onBackPressed() {
        PagePanel page = pageController == null ? null : pageController.getTopPage();
        // A page that intercepts the back key handles it itself, and nothing is popped.
        if (page != null && page.interceptNavBack()) {
            page.onNavBack();
            return;
        }
        // Pops only while an app is loaded and more than one page is on the stack. With a single
        // page the default back handling runs.
        if (pageController != null && pageController.getModelManager().appCount() > 0
                && pageController.getPageCount() > 1) {
            pageController.pop();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CAPManager.onResume(this);
        CapLifeManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CapLifeManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        CAPManager.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CAPManager.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // The pages close first, while their sandboxes are there, then the container.
        super.onDestroy();
        CapLifeManager.onDestroy();
        CAPManager.destroy();
        if (instance == this) {
            instance = null;
        }
    }
}
