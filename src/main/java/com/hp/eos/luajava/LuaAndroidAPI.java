/*
 * Static entry points behind the EOS script API, each taking a raw Lua state handle, wrapping it
 * in a LuaState, reading arguments by stack index and returning the number of results it pushed.
 * Asset and file reads go through the global sandbox's FileCache, and error text is forwarded to
 * the framework app's Lua through a generated proxy. The alert and confirm dialogs are built on
 * the UI thread after the call has returned. A calling coroutine is kept in the registry and
 * resumed from the button handler, while the root state's reference count is raised before posting
 * and lowered when a button is pressed.
 */
package com.hp.eos.luajava;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.pelroria.ui.PopupDialog;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * The Class LuaAndroidAPI. This class implements EOS Android specific API
 * functions, such as EOS.confirm.
 */
public final class LuaAndroidAPI {
    /** The Constant TAG. */
    private static final String TAG = LuaAndroidAPI.class.getSimpleName();

    /** The Constant CONFIRM_CANCEL. */
    private static final int CONFIRM_CANCEL = 0;

    /** The Constant CONFIRM_OK. */
    private static final int CONFIRM_OK = 1;

    /**
     * Instantiates a new luaandroid api.
     */
    private LuaAndroidAPI() {
    }

    /**
     * Loads an asset, using the file cache of the global sandbox.
     * 
     * @param luaState
     *            the lua state
     * @param assetPath
     *            the asset path
     * @return the asset content, or null if it could not be read
     */
    public static byte[] loadAsset(long luaState, String assetPath) {
        // A cache hit returns at once without touching the AssetManager; only content that was
        // read successfully is put into the cache.
        LuaState L = new LuaState(luaState);
        GlobalSandbox globalSandbox = OSUtils.getSandbox(L).getGlobalSandbox();
        byte[] data = FileCache.get(globalSandbox, assetPath, 0);

        if (data == null) {
            AssetManager am;
            Context context = CAPManager.getContext();
            am = context.getAssets();

            InputStream is = null;

            // A missing or unreadable asset is swallowed here, so data stays null, nothing is
            // cached, and the caller gets null.
            try {
                is = am.open(assetPath);
                data = IOUtils.toByteArray(is);
                FileCache.put(globalSandbox, assetPath, 0, data);
            }
            catch (IOException e) {
            }
            finally {
                // Runs on both paths, including when open failed and is is still null.
                IOUtils.closeQuietly(is);
            }
        }

        return data;
    }

    /**
     * Reads a file through the file cache of the global sandbox.
     * 
     * @param luaState
     *            the lua state
     * @param filePath
     *            the file path
     * @return the file content
     */
    public static byte[] loadFile(long luaState, String filePath) {
        LuaState L = new LuaState(luaState);
        AppSandbox sandbox = OSUtils.getSandbox(L);
        GlobalSandbox globalSandbox = sandbox.getGlobalSandbox();
        // Unlike loadAsset there is no asset fallback; the result is whatever FileCache.readFile
        // yields for this path.
        byte[] data = FileCache.readFile(filePath, globalSandbox);

        return data;
    }

    /**
     * Pushes the registry service named by the first parameter.
     * 
     * @param luaState
     *            the lua state
     * @return the number of results
     */
    public static int registryGetService(long luaState) {
        LuaState L = new LuaState(luaState);
        String serviceName = L.toString(1);
        AppSandbox sandbox = OSUtils.getSandbox(L);
        // The service name comes from stack index 1, and the calling state is passed to getService
        // along with it before the result is pushed as a Java object.
        if (sandbox != null && sandbox.getGlobalSandbox() != null) {
            L.pushObject(OSUtils.getSandbox(L).getGlobalSandbox().getESRegistry().getService(serviceName, L));
        }
        return 1;
    }

    /**
     * Gets the max line width.
     * 
     * @param layout
     *            the layout
     * @return the max line width
     */
    private static float getMaxLineWidth(android.text.StaticLayout layout) {
        // Takes the widest line, so wrapped text reports its longest line rather than the wrap
        // width; a layout with zero lines gives 0.
        int lineCount = layout.getLineCount();
        float width = 0;
        for (int i = 0; i < lineCount; i++) {
            width = layout.getLineWidth(i) > width ? layout.getLineWidth(i) : width;
        }
        return width;
    }

    /**
     * This function implements EOS.space. EOS.space(text, desiredFontSize,
     * maxwidth)
     * 
     * @param luaState
     *            the lua state
     * @return the int
     */
    public static int space(long luaState) {
        // get parameters
        LuaState L = new LuaState(luaState);
        // With fewer than three arguments, only the error string is returned, as a single result.
        if (L.getTop() < 3) {
            L.pushString("space required at least 3 parameters.");
            return 1;
        }

        String text = L.toString(1);
        double fontSize = L.toNumber(2);
        double maxWidth = L.toNumber(3);

        // Nil text measures as zero width, and the given font size is echoed back as the second
        // result.
        if (text == null) {
            L.pushNumber(0);
            L.pushNumber(fontSize);
            return 2;
        }

        // A zero or negative max width means there is in effect no wrap limit.
        if (maxWidth <= 0) {
            maxWidth = Integer.MAX_VALUE;
        }

        double spacing = 0;

        TextView textView = new TextView(CAPManager.getCurrentActivity());
        ScreenScale scale = OSUtils.getSandbox(L).scale;
        // measure with 10/11 of the requested font size
        fontSize = (float) fontSize * 0.90909094F;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.getFontSize((float) fontSize));
        TextPaint tp = textView.getPaint();
        tp.setAntiAlias(true);
        tp.setTypeface(Typeface.DEFAULT);

        // Extra line spacing comes from the fifth argument, scaled like a font size; the fourth
        // argument is never read.
        if (L.getTop() >= 5) {
            double lineSpace = L.toNumber(5);
            spacing = scale.getFontSize((float) lineSpace);
        }
        android.text.StaticLayout layout;
        // The wrap width is converted from reference units to actual pixels here, and both results
        // are converted back with getRefLength, so callers always see reference units.
        layout = new android.text.StaticLayout(text, tp, scale.getActualLength((float) maxWidth),
                android.text.Layout.Alignment.ALIGN_NORMAL, 1.0F, (int) spacing, false);

        L.pushNumber(scale.getRefLength(getMaxLineWidth(layout)));
        // When spacing was given, one spacing amount is taken off the reported height.
        if (L.getTop() >= 5) {
            L.pushNumber(scale.getRefLength(layout.getHeight() - (float) spacing));
        }
        else {
            L.pushNumber(scale.getRefLength(layout.getHeight()));
        }

        return 2;
    }

    /**
     * Reports the error message on top of the stack to the framework app.
     * 
     * @param L
     *            LuaState
     * @return the int
     */
    public static int LuaError(LuaState L) {
        // The error text is the value on top of the stack. It is forwarded only when the caller's
        // sandbox, the appmanagement service and the framework app's sandbox all exist; otherwise
        // it is dropped and nothing is pushed.
        final String appKey = "framework";
        AppSandbox sandbox = OSUtils.getSandbox(L);
        String errorMsg = L.toString(-1);
        if (sandbox != null && sandbox.getGlobalSandbox() != null) {
            AppManagementService service = (AppManagementService) sandbox.getGlobalSandbox().getESRegistry()
                    .getService("appmanagement");
            if (service != null) {
                AppSandbox targetSandbox = service.getAppSandbox(appKey);
                if (targetSandbox != null) {
                    // Report exceptional error
                    final ILuaError returnError = (ILuaError) LuaProxyBuilder.buildProxy(ILuaError.class,
                            targetSandbox.getLua(), 2);
                    // traceException runs in the framework app's Lua, and a LuaErrorException from
                    // it is caught so the report does not propagate into the failing call.
                    try {
                        returnError.traceException(sandbox.getAppId(), errorMsg);
                    }
                    catch (LuaErrorException e) {
                        // do nothing
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reports the error message on top of the stack to the framework app.
     * 
     * @param luaState
     *            the lua state
     * @return the int
     */
    public static int LuaError(long luaState) {
        // Wraps the raw handle and delegates to the LuaState overload.
        LuaState L = new LuaState(luaState);
        return LuaError(L);
    }

    /**
     * This function implements EOS.alert.
     * 
     * EOS.alert(message), EOS.alert(title, message),
     * EOS.alert(title, message, okbutton[, callback])
     * 
     * @param luaState
     *            the lua state
     * @param coroutine
     *            the coroutine
     * @return the int
     */
    public static int alert(long luaState, final int coroutine) {
        // get parameter
        LuaState l = new LuaState(luaState);

        // With no arguments, an error string and false are returned as two results.
        if (l.getTop() == 0) {
            l.pushString("alert required at least 1 or 3 parameters.");
            l.pushBoolean(false);
            return 2;
        }

        String tmpTitle_ = "Alert";
        String tmpMsg_ = "";
        String tmpCancel_ = "OK";

        // The argument count picks the fields. One argument is the message under the default
        // title, two are title and message, and three or more add the button text; for example,
        // alert("Hi") shows title "Alert", message "Hi" and button "OK".
        if (l.getTop() == 1) {
            tmpMsg_ = l.toString(1);
        }
        else if (l.getTop() == 2) {
            tmpTitle_ = l.toString(1);
            tmpMsg_ = l.toString(2);
        }
        else {
            tmpTitle_ = l.toString(1);
            tmpMsg_ = l.toString(2);
            tmpCancel_ = l.toString(3);
        }
        final String title = tmpTitle_;
        final String message = tmpMsg_;
        final String cancel = tmpCancel_;

        // The root state is pinned until a button is pressed, because the click handler touches
        // this state and the callback after this method has returned.
        final LuaState root = l.rootState();
        root.incrRef();
        
        int tmpRef = -2;

        // When called from a coroutine, the running thread is pushed and stored in the registry so
        // it stays reachable until the handler resumes it; -2 means no reference was taken.
        if (coroutine != 0) {
            l.pushThread();
            tmpRef = l.Lref(LuaState.LUA_REGISTRYINDEX);
        }
        final int ref = tmpRef;

        // The callback is read from index 4 whatever the argument count.
        final Object callback = l.toObject(4);
        final LuaState state = l;

        // The dialog must be built on the UI thread. This method returns 0 at once, so the outcome
        // reaches Lua only through the callback and the coroutine resume.
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final PopupDialog.Builder builder = new PopupDialog.Builder(CAPManager.getCurrentActivity());
                builder.setCancelable(false);
                builder.create();
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(cancel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The order is: the callback runs, its reference is released, the
                        // coroutine is resumed with no values and its registry slot is freed, and
                        // finally the root pin is dropped.
                        if (callback instanceof LuaFunction) {
                            LuaFunction okFunc = (LuaFunction) callback;
                            okFunc.executeWithoutReturnValue();
                        }
                        OSUtils.unref(callback);
                        if (coroutine != 0) {
                            state.resumeForCoroutine(null, 0);
                            state.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
                        }
                        root.decrRef();
                    }
                });

                builder.create().show();
            }

        });

        return 0;
    }

    /**
     * This function implements EOS.animation.
     * 
     * @param luaState
     *            the lua state
     * @return the int
     */
    public static int animation(long luaState) {
        // animation and busy take the same steps: the function at index 1 is called at once on the
        // current thread with the remaining arguments, then unreferenced.
        final String M = "animation requires function as the first parameter.";
        LuaState state = new LuaState(luaState);
        // No arguments or a nil first argument is a silent no-op that returns no results.
        if (state.getTop() < 1) {
            return 0;
        }
        Object func = state.toObject(1);
        if (func == null) {
            return 0;
        }
        if (!(func instanceof LuaFunction)) {
            state.pushString(M);
            state.pushBoolean(false);
            return 2;
        }
        // argv holds arguments 2 through top; for example, top 3 gives two entries taken from
        // indices 2 and 3, and top 1 gives an empty array.
        Object[] argv = new Object[state.getTop() - 1];
        if (state.getTop() > 1) {
            for (int i = 2; i <= state.getTop(); i++) {
                argv[i - 2] = state.toObject(i);
            }
        }
        LuaFunction coreFunc = (LuaFunction) func;
        // This takes the non-result path of LuaFunction, which starts the function on a new Lua
        // thread with resumeForCoroutine instead of pcall.
        coreFunc.executeWithoutReturnValue(argv);

        OSUtils.unref(func);

        return 0;
    }

    /**
     * This function implements EOS.busy.
     * 
     * @param luaState
     *            the lua state
     * @return the int
     */
    public static int busy(long luaState) {
        // Same argument handling and call path as animation, differing only in the error text.
        final String M = "busy requires function as the first parameter.";
        LuaState state = new LuaState(luaState);
        if (state.getTop() < 1) {
            return 0;
        }
        Object func = state.toObject(1);
        if (func == null) {
            return 0;
        }
        if (!(func instanceof LuaFunction)) {
            state.pushString(M);
            state.pushBoolean(false);
            return 2;
        }
        Object[] argv = new Object[state.getTop() - 1];
        if (state.getTop() > 1) {
            for (int i = 2; i <= state.getTop(); i++) {
                argv[i - 2] = state.toObject(i);
            }
        }
        LuaFunction coreFunc = (LuaFunction) func;
        coreFunc.executeWithoutReturnValue(argv);

        OSUtils.unref(func);

        return 0;
    }

    /**
     * This function implements EOS.confirm.
     * 
     * @param luaState
     *            the lua state
     * @param coroutine
     *            the coroutine
     * @return the int
     */
    public static int confirm(long luaState, final int coroutine) {
        final String M = "confirm required at least 4 parameters.";
        final Object ook;
        final Object ocancel;
        // get parameters
        LuaState state = new LuaState(luaState);

        String tmpTitle = "Confirm";
        String tmpMsg = "";
        String tmpOk = "OK";
        String tmpCancel = "Cancel";
        // With one to three arguments, only the first is used, as the message under the default
        // title and buttons, and there are no callbacks; confirm("Delete?") shows Confirm, OK and
        // Cancel. With four or more, title, message, OK text and cancel text are read, with
        // optional callbacks at indices 5 and 6.
        if (state.getTop() < 4) {
            if (state.getTop() > 0) {
                tmpMsg = state.toString(1);
                ook = null;
                ocancel = null;
            }
            else {
                state.pushString(M);
                state.pushBoolean(false);
                return 2;
            }
        }
        else {
            tmpTitle = state.toString(1);
            tmpMsg = state.toString(2);
            tmpOk = state.toString(3);
            tmpCancel = state.toString(4);
            ook = state.toObject(5);
            ocancel = state.toObject(6);
        }
        final String title = tmpTitle;
        final String message = tmpMsg;
        final String ok = tmpOk;
        final String cancel = tmpCancel;

        // This pins the root state for the same reason as in alert: the handlers run after this
        // method returns and must still find the state alive.
        final LuaState root = state.rootState();
        root.incrRef();
        
        final LuaState l = state;
        int tmpRef = -2;
        if (coroutine != 0) {
            state.pushThread();
            tmpRef = state.Lref(LuaState.LUA_REGISTRYINDEX);
        }
        final int ref = tmpRef;

        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopupDialog.Builder builder = new PopupDialog.Builder(CAPManager.getCurrentActivity());
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setMessage(message);
                // Each handler releases both callback references, not only its own, so either
                // button frees both.
                builder.setPositiveButton(ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (ook instanceof LuaFunction) {
                            LuaFunction okFunc = (LuaFunction) ook;
                            okFunc.executeWithoutReturnValue();
                        }
                        OSUtils.unref(ook);
                        OSUtils.unref(ocancel);
                        if (coroutine != 0) {
                            // The state is locked while the result is pushed and the coroutine
                            // resumed, so the coroutine receives CONFIRM_OK (1) as its single
                            // value before its registry slot is freed.
                            l.lock();
                            l.pushNumber(CONFIRM_OK);
                            l.resumeForCoroutine(null, 1);
                            l.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
                            l.unlock();
                        }
                        root.decrRef();
                    }
                });
                builder.setNegativeButton(cancel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (ocancel instanceof LuaFunction) {
                            LuaFunction okFunc = (LuaFunction) ocancel;
                            okFunc.executeWithoutReturnValue();
                        }
                        OSUtils.unref(ook);
                        OSUtils.unref(ocancel);
                        if (coroutine != 0) {
                            l.lock();
                            // The cancel path resumes the coroutine with CONFIRM_CANCEL (0) under
                            // the same lock, so the script can tell the two buttons apart.
                            l.pushNumber(CONFIRM_CANCEL);
                            l.resumeForCoroutine(null, 1);
                            l.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
                            l.unlock();
                        }
                        root.decrRef();
                    }
                });
                builder.create().show();
            }
        });
        return 0;
    }
}
