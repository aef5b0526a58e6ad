/*
 * Exposes device functions to the app: dial and SMS intents, email sharing, Wi-Fi and storage
 * queries, window, tab and view sizes, and status and navigation bar control on the current
 * activity's window. Status bar state lives in the static mCurrentStatusbarModel, and each setter
 * updates it before changing window flags, so getAppWindowSize and resumeStatusBarModel read back
 * the last requested state. The size methods build on each other: getViewSize subtracts
 * getTabSize, which is one ninth of getAppWindowSize, which is the page container size less the
 * status bar height. Navigation hiding pairs hideNav with setNavigationBarHidden(false) through
 * the isNeedClean flag.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.StatusBarModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.StatusBarUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceServiceImpl implements DeviceService {

    /**
     * Set by hideNav and cleared when the navigation bar is shown again. A second hide therefore
     * does nothing, and a show changes the window only after a hide made through this instance.
     */
    boolean isNeedClean = false;
    private GlobalSandbox globalSandbox;
    public boolean hasNavigationbar;
    /**
     * Called with the shared model after a transparency or hidden change. setStatusBarModel and
     * setStatusBarModelListener replace it.
     */
    public OnStatusBarChangeListener statusBarChangeListener;
    /**
     * Static, so every instance shares one status bar state and both size methods read it. Each
     * constructor call replaces it with a fresh model, which drops any state set earlier.
     */
    public static StatusBarModel mCurrentStatusbarModel = new StatusBarModel();

    public DeviceServiceImpl(GlobalSandbox sandbox) {
        globalSandbox = sandbox;
        mCurrentStatusbarModel = new StatusBarModel();
    }

    public void phonecall(String numbers){
        // ACTION_DIAL opens the dialer with the number filled in, and the user still has to place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + numbers);
        intent.setData(data);
        CAPManager.startActivity(intent);
    }

    /**
     * Accepts either a Map or a JSON string with message and numbers keys. Any other type, or a
     * missing key, sends nothing. numbers is turned into text with toString, so a string 12345
     * gives the URI smsto:12345.
     */
    public void phonesms(Object options){
        if(options instanceof Map){
            Map smsmap = (Map)options;
            String msg = (String)smsmap.get("message");
            Object numbers = smsmap.get("numbers");
            if(msg!=null && numbers!=null) {
                //定义一个短信的意图
                Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.toString()));
//短信内容
                send.putExtra("sms_body", msg);
                CAPManager.startActivity(send);
            }
        }else if(options instanceof String){
            // JSON text is converted to a map and then handled exactly like the Map branch above.
            Map smsmap = JSONUtil.toHashMap((String)options);
            String msg = (String)smsmap.get("message");
            Object numbers = smsmap.get("numbers");
            if(msg!=null && numbers!=null) {
                //定义一个短信的意图
                Intent send = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers.toString()));
//短信内容
                send.putExtra("sms_body", msg);
                CAPManager.startActivity(send);
            }
        }

    }

    @Override
    public boolean isWLAN() {
        // Only the Wi-Fi network type is checked. When the system has no Wi-Fi network info, the
        // result is false rather than an error.
        Context context = CAPManager.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info!=null) {
            return info.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Diagonal inches are sqrt((w/xdpi)^2 + (h/ydpi)^2), so 1080x1920 pixels at 480 dpi gives
     * sqrt(2.25^2 + 4^2), about 4.59. Above 6 inches in landscape, the page container size is
     * returned unchanged. Otherwise the status bar height is subtracted, unless the stored model
     * marks the bar hidden or transparent or the sandbox has no action bar.
     */
    @Override
    public ESize getAppWindowSize() {

        Resources resources = CAPManager.getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        // 屏幕尺寸
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        // The base size comes from the sandbox page container, not from the display metrics.
        ESize size = globalSandbox.pageContainer.getPageContainerSize().getSize();

        Configuration mConfiguration = resources.getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向

        if(screenInches > 6 && ori == Configuration.ORIENTATION_LANDSCAPE ){
            //盒子
            //横屏大屏盒子需要屏蔽状态栏
            return size;
        }


        int barHeight=0;
        if(mCurrentStatusbarModel.isHidden || mCurrentStatusbarModel.isTransparent || (!globalSandbox.hasActionBar())){
            //状态栏隐藏或透明时不占高度
            barHeight = 0;
        }else{
            barHeight = getstatusBarHeight();
        }
        // Width is kept; for example, a 1080x1776 container with a 72 pixel bar gives 1080x1704.
        return new ESize(size.width ,size.height - barHeight);
    }

    /**
     * Does the same computation as getAppWindowSize(), but the hidden and transparent flags come
     * from the caller instead of mCurrentStatusbarModel. A layout can therefore be sized for a bar
     * state that has not been applied yet.
     */
    @Override
    public ESize getAppWindowSize(boolean statusHidden, boolean statusbarTransparent) {

        Resources resources = CAPManager.getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        // 屏幕尺寸
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        ESize size = globalSandbox.pageContainer.getPageContainerSize().getSize();

        Configuration mConfiguration = resources.getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if(screenInches > 6 && ori == Configuration.ORIENTATION_LANDSCAPE ){
            //横屏大屏盒子需要屏蔽状态栏
            return size;
        }

        int barHeight = 0;
        if(statusHidden || statusbarTransparent || (!globalSandbox.hasActionBar())){
            //状态栏隐藏或透明时不占高度
            barHeight = 0;
        }else{
            barHeight = getstatusBarHeight();
        }
        return new ESize(size.width ,size.height - barHeight);
    }

    /**
     * 获取状态栏的高度
     */

    public static int getstatusBarHeight() {
        // Reads the platform status_bar_height dimension in pixels. If the lookup throws, for
        // example because the identifier is not found, the result stays 0.
        int statusBarHeight = 0;
        try {
            Resources res = CAPManager.getResources();
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        } catch (Exception e) {
        }
        return statusBarHeight;
    }

    /**
     * Reports a navigation bar only when the device has neither a permanent menu key nor a back
     * key. A device with either hardware key gives false.
     */
    public static boolean checkDeviceHasNavigationBar(Context activity) {
        //通过判断设备是否有返回键、菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有navigation bar
        boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean rlt = ( !hasMenuKey && !hasBackKey );
        return rlt;
    }

    /**
     * Returns the raw display size in pixels from the display metrics, with no status bar or
     * container adjustment.
     */
    @Override
    public ESize getPhoneWindowSize() {
        ESize size = null;    //用于记录当前屏幕尺寸。

        DisplayMetrics dm = CAPManager.getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        size = new ESize(width, height);

        return size;
    }

    /**
     * Tab width is the full app window width, and tab height is one ninth of the app window
     * height; a height of 1800 gives 200.
     */
    @Override
    public ESize getTabSize() {
        ESize tabSize = null;
        //Tab的尺寸根据可用屏幕尺寸计算
        tabSize = getAppWindowSize();
        tabSize.height = tabSize.height / 9;

        return tabSize;
    }

    /**
     * View size is the app window less the tab height, where the tab height comes from a second
     * getAppWindowSize call inside getTabSize; a height of 1800 leaves 1600.
     */
    @Override
    public ESize getViewSize() {
        ESize viewSize = null;
        viewSize = getAppWindowSize();
        viewSize.height -= getTabSize().height;

        return viewSize;
    }

    /**
     * Only a Map is handled. Address, subject, content, cc and bcc are each optional, and only the
     * keys present become extras. The intent goes through a chooser with an empty title, so the
     * user picks the mail app.
     */
    @Override
    public void sendEmail(Object options) {
        if(options instanceof Map) {
            Map mailmap = (Map) options;
            String address = (String) mailmap.get("address");
            String subject = (String) mailmap.get("subject");
            String content = (String) mailmap.get("content");
            String cc = (String) mailmap.get("cc");
            String bcc = (String) mailmap.get("bcc");


            Intent sendMail = new Intent(Intent.ACTION_SEND);
            sendMail.setType("plain/text");
            if (address != null)
                sendMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
            if(subject!=null)
                sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, "关于"+subject);
            if(content!=null)
                sendMail.putExtra(android.content.Intent.EXTRA_TEXT, content);
            if(cc!=null)
                sendMail.putExtra(android.content.Intent.EXTRA_CC, new String[]{cc});
            if(bcc!=null)
                sendMail.putExtra(android.content.Intent.EXTRA_BCC, new String[]{bcc});
            CAPManager.startActivity(Intent.createChooser(sendMail, ""));
        }

    }

    /**
     * 获取可写存储路径的磁盘信息
     */
    public static List getDiskInfos() {
        // Candidate paths come from getExtSDCardPaths and are checked again here. Only writable
        // directories produce an entry from getFileInfo, so the list can be empty.
        ArrayList<String> list = getExtSDCardPaths();
        List datalist = new ArrayList();
        for (String path : list) {
            File disk = new File(path);
            if(disk.isDirectory() && disk.canWrite()){
                Map diskinfo = getFileInfo(disk);
                datalist.add(diskinfo);
            }
        }
        return datalist;
    }

    /**
     * Returns byte counts for the file system that holds data. totalSpace and freeSpace are block
     * counts times block size, so 1,000,000 available blocks of 4096 bytes give 4,096,000,000
     * bytes free. deviceName is the absolute path.
     */
    public static Map getFileInfo(File data){
        Map map = new HashMap();
        StatFs stat = new StatFs(data.getPath());
        long blockSize, totalBlocks, availableBlocks;
        // The long getters exist from API 18. Older releases use the int getters, which are
        // widened to long so the products below are computed in long arithmetic.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            availableBlocks = stat.getAvailableBlocksLong();
            totalBlocks = stat.getBlockCountLong();
            blockSize = stat.getBlockSizeLong();
        } else{
            availableBlocks = stat.getAvailableBlocks();
            totalBlocks = stat.getBlockCount();
            blockSize = stat.getBlockSize();
        }

        long totalsize = totalBlocks * blockSize;
        long freesize = availableBlocks * blockSize;
        String freesize_exit = Long.toString((freesize) / 1024/ 1024);
        String totalsize_exit = Long.toString((totalsize) / 1024/ 1024);
        map.put("freeSpace", freesize);
        map.put("totalSpace", totalsize);
        map.put("deviceName", data.getAbsolutePath());
        map.put("format", "");
        return map;
    }

    /**
     * Collects writable storage roots. First comes the app's own external files directory, if
     * storage is mounted; then come the mount points parsed from the output of the mount command.
     */
    public static ArrayList<String> getExtSDCardPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        String extFileStatus = Environment.getExternalStorageState();
        // getExternalFilesDir can return null when external storage is unavailable, which is why
        // extFile is null-checked here and in the loop.
        File extFile = CAPManager.getContext().getExternalFilesDir("");
        if (extFile != null && extFileStatus.equals(Environment.MEDIA_MOUNTED)
                && extFile.exists() && extFile.isDirectory()
                && extFile.canWrite()) {
            paths.add(extFile.getAbsolutePath());
        }
        try {
            // obtain executed result of command line code of 'mount', to know
            // where is external sdcard
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec("mount");
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufReader = new BufferedReader(isr);
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                // Keeps lines that mention fat, fuse or storage, then drops any that contain one
                // of the listed system or internal keywords.
                if ( line.contains("fat") || (line.contains("fuse") || line.contains("storage"))) {
                    if (line.contains("secure")) continue;
                    if (line.contains("asec")) continue;
                    if (line.contains("firmware")) continue;
                    if (line.contains("shell")) continue;
                    if (line.contains("obb")) continue;
                    if (line.contains("legacy")) continue;
                    if (line.contains("data")) continue;

                    // The mount point is the second space-separated field, so "/dev/fuse
                    // /storage/sdcard1 fuse rw" yields /storage/sdcard1. Lines with fewer than two
                    // fields are skipped.
                    String[] parts = line.split(" ");
                    int length = parts.length;
                    if (1 >= length) continue;

                    String mountPath = parts[1];
                    if (!mountPath.contains("/")) continue;
                    if(mountPath.contains("data") || mountPath.contains("Data")) continue;

                    File mountRoot = new File(mountPath);
                    if (!mountRoot.exists()) continue;
                    if (!mountRoot.isDirectory()) continue;
                    if (!mountRoot.canWrite()) continue;

                    // A mount point that is a prefix of the app's external files path holds the
                    // primary storage already added above, so it is not added twice.
                    boolean equalsToPrimarySD = false;
                    if (extFile != null) {
                        equalsToPrimarySD = extFile.getAbsolutePath().startsWith(
                                mountPath);
                    }
                    if (!equalsToPrimarySD) {
                        paths.add(mountPath);
                    }
                }
            }
        } catch (IOException e) {
            // A failure to run or read the command is only logged, and the paths found so far are
            // still returned.
            Log.e("DiskInfo", e.getMessage());
        }
        return paths;
    }

    /**
     * Records the flag in the shared model, then changes window flags by API level. On 21+,
     * transparency clears the translucent flag, lets the window draw the bar background and sets
     * the bar color to transparent. On 19-20 it sets the translucent flag, and below that it lays
     * out in screen. Turning transparency off clears the matching flag. Finally the listener is
     * notified.
     */
    public void setStatusBarBackgroundTransparent(boolean isTransparent){
        mCurrentStatusbarModel.isTransparent = isTransparent;
        Window window = CAPManager.getCurrentActivity().getWindow();
        if (isTransparent) {

            if (Build.VERSION.SDK_INT >= 21) {
                //5.0
                //手动切换这个FLAG以解除setStatusBarColor失效
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= 19) {
                //4.4
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        }else{
            if (Build.VERSION.SDK_INT >= 21) {
                //5.0
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            } else if (Build.VERSION.SDK_INT >= 19) {
                //4.4
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        }
        //FIXME 多个Activity切换会改变最新的前台Activity的状态栏，这里不限制activity
        if(statusBarChangeListener!=null)
            statusBarChangeListener.onChange(mCurrentStatusbarModel);
    }

    /**
     * The color is stored in the model on every API level but applied only on 21+. Pure white
     * clears the draws-background flag instead of setting a color. Any other color is set on both
     * the status bar and the navigation bar. No listener is notified.
     */
    @Override
    public void setStatusBarBackgroundColor(int color) {
        mCurrentStatusbarModel.backgroundColor = color;
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = CAPManager.getCurrentActivity().getWindow();
            if (color == Color.WHITE) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
                window.setNavigationBarColor(color);
            }
        }


    }

    /**
     * "style.default" selects dark mode and "style.lightcontent" selects light mode. Any other
     * value switches to light mode only when padding-top mode is not supported, and otherwise
     * leaves the bar unchanged. The string is stored either way.
     */
    @Override
    public void setStatusBarStyle(String style) {
        mCurrentStatusbarModel.style = style;
        if("style.default".equals(style)){
            StatusBarUtil.StatusBarDarkMode(CAPManager.getCurrentActivity());
        }else if("style.lightcontent".equals(style)){
            StatusBarUtil.StatusBarLightMode(CAPManager.getCurrentActivity());
        }else if(!CAPManager.isSupportPaddingTopModel){
            StatusBarUtil.StatusBarLightMode(CAPManager.getCurrentActivity());
        }
    }

    @Override
    public String getStatusBarStyle() {
        return mCurrentStatusbarModel.style;
    }

    @Override
    public void setStatusBarModel(StatusBarModel model, OnStatusBarChangeListener listener) {
        // The listener is stored before the equality check, so it is replaced even when the model
        // is unchanged and nothing else happens.
        statusBarChangeListener = listener;
        if(mCurrentStatusbarModel.equals(model))
            return;

        // Only these four fields are copied, and the model's navigation flag is left as it was.
        mCurrentStatusbarModel.isHidden = model.isHidden;
        mCurrentStatusbarModel.style = model.style;
        mCurrentStatusbarModel.backgroundColor = model.backgroundColor;
        mCurrentStatusbarModel.isTransparent = model.isTransparent;

        // Color is applied twice because turning transparency off on API 21+ clears the
        // draws-background flag, and the second call adds the flag back with the color. When the
        // model is transparent, the second call is skipped so the bar stays transparent.
        setStatusBarBackgroundColor(model.backgroundColor);
        setStatusBarBackgroundTransparent(model.isTransparent);
        if(!model.isTransparent)
            setStatusBarBackgroundColor(model.backgroundColor);
        setStatusBarStyle(model.style);
        // Hidden is applied last. Both this call and the transparency call notify the listener
        // with the updated model.
        setStatusbarHidden(model.isHidden);
    }

    /**
     * Replays the stored model onto the current activity's window in the same order as
     * setStatusBarModel, then applies the navigation state held in isHiddenNav.
     */
    @Override
    public void resumeStatusBarModel() {
        setStatusBarBackgroundColor(mCurrentStatusbarModel.backgroundColor);
        setStatusBarBackgroundTransparent(mCurrentStatusbarModel.isTransparent);
        if(!mCurrentStatusbarModel.isTransparent)
            setStatusBarBackgroundColor(mCurrentStatusbarModel.backgroundColor);
        setStatusBarStyle(mCurrentStatusbarModel.style);
        setStatusbarHidden(mCurrentStatusbarModel.isHidden);
        setNavigationBarHidden(mCurrentStatusbarModel.isHiddenNav);
    }

    @Override
    public void setStatusBarModelListener(OnStatusBarChangeListener listener) {
        statusBarChangeListener = listener;
    }

    @Override
    public void setStatusbarHidden(boolean isHidden){
        mCurrentStatusbarModel.isHidden = isHidden;
        Window window = CAPManager.getCurrentActivity().getWindow();
        if(mCurrentStatusbarModel.isHidden){
            //false 显示 true 隐藏
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }else{
            // XOR toggles the fullscreen bit. If the bit was set, the toggled value lacks it and
            // differs from its OR with the bit, so the value is written back with fullscreen
            // cleared. If the bit was not set, the check fails and nothing is written, so showing
            // never turns fullscreen on.
            int i = window.getDecorView().getSystemUiVisibility();
            i = i ^ View.SYSTEM_UI_FLAG_FULLSCREEN;
            if(i != (i | View.SYSTEM_UI_FLAG_FULLSCREEN)){
                window.getDecorView().setSystemUiVisibility(i);
            }
        }
        //FIXME 多个Activity切换会改变最新的前台Activity的状态栏，这里不限制activity
        if(statusBarChangeListener!=null)
            statusBarChangeListener.onChange(mCurrentStatusbarModel);
    }

    @Override
    public void setNavigationBarHidden(boolean isHidden) {
        // The requested state is stored in CAPManager first, and that stored value is what
        // getNavigationBarHidden returns, whatever the window ends up doing.
        CAPManager.setIsHiddenNav(isHidden);
        if (isHidden){
            //隐藏 true
            hideNav();
        } else {
            //显示 false
            if(isNeedClean){
                // The flag is cleared before the window is touched, so a second show in a row does
                // nothing.
                isNeedClean = false;
                Window window = CAPManager.getCurrentActivity().getWindow();
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    int i = window.getDecorView().getSystemUiVisibility();
                    // On API 14-18, the same XOR test as the status bar path clears
                    // HIDE_NAVIGATION only if it was set.
                    i = i ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    if(i != (i | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)){
                        window.getDecorView().setSystemUiVisibility(i);
                    }
                }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    int i = window.getDecorView().getSystemUiVisibility();
                    i = i ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    // On API 19+, the toggled value also gets IMMERSIVE. It differs from k, its OR
                    // with both bits, only when HIDE_NAVIGATION was originally set. The value
                    // written then has HIDE_NAVIGATION cleared and IMMERSIVE still on.
                    i = i | View.SYSTEM_UI_FLAG_IMMERSIVE;

                    int j = i | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    int k = j | View.SYSTEM_UI_FLAG_IMMERSIVE;

                    if(i != k){
                        window.getDecorView().setSystemUiVisibility(i);
                    }
                }
            }
        }
    }

    @Override
    public boolean getNavigationBarHidden() {
        return CAPManager.isIsHiddenNav();
    }


    /**
     * Returns early while an earlier hide has not been undone. On API 14-18 only HIDE_NAVIGATION
     * is added; on 19+ IMMERSIVE is added as well. Below 14 the window is left alone, but the flag
     * is still set.
     */
    public void hideNav(){
        if(isNeedClean)
            return;

        isNeedClean = true;
        Window window = CAPManager.getCurrentActivity().getWindow();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Reads the shared model, not the current window flags.
     */
    public boolean getStatusbarHidden(){
        return mCurrentStatusbarModel.isHidden;
    }

    public boolean getStatusBarBackgroundTransparent(){
        return mCurrentStatusbarModel.isTransparent;
    }
}
