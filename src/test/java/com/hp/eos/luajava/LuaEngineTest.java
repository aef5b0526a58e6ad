/*
 * Runs Lua source in the started program's apps and checks how calls cross between Lua and Java in
 * both directions. Scripts go in through AppStart.run, or a page sandbox's runLuaBufferDirect, and
 * results are read back as Lua globals with AppStart.global, which gives Lua numbers as Double and
 * tables as List or Map. Work that finishes later is awaited by polling a global with waitFor or
 * isSet. Fixed sleeps are used only where a test must show that something stopped or never
 * happened.
 */
package com.hp.eos.luajava;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static com.solrotor.tni.ui.activity.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.ShakeEvent;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;
import com.solrotor.tni.ui.activity.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lua source run in the started program's apps, through LuaJavaAPI and LuaAndroidAPI.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaEngineTest {
    /**
     * The app whose Lua state the scripts run in and whose globals are read.
     */
    private static final String APP = "Bootstrap";

    @Before
    public void start() throws Exception {
        AppStart.start();
    }

    /**
     * Polls until the named global is non-nil and returns false on timeout, so callers wrap it in
     * assertTrue. It should name the last global a script sets, or the check can pass before the
     * rest of the script has run.
     */
    private static boolean isSet(final String name) throws InterruptedException {
        return waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return global(APP, name) != null;
            }
        });
    }

    @Test
    public void scriptCallsJavaMethodsByTheirLuaNames() throws Exception {
        // run returns 0 when the chunk ran without error. resolveFile gives two results, a path
        // and a success flag, and both land in globals.
        assertEquals(0, run(APP, "path, ok = sandbox:resolveFile('app:///index.lua')\n"
                + "version = sandbox:get_app_version()"));

        assertTrue(((String) global(APP, "path")).endsWith("/Bootstrap/index.lua"));
        assertEquals(true, global(APP, "ok"));
        assertEquals("1.0.0", global(APP, "version"));
    }

    @Test
    public void callErrorsComeBackAsMessageAndFalse() throws Exception {
        // A missing method and a bad argument type both return two results, a message and then
        // false, instead of raising a Lua error, so the script goes on to its second line.
        run(APP, "m1, f1 = sandbox:noSuchMethod(1)\n"
                + "m2, f2 = sandbox:resolveFile({})");

        assertEquals(false, global(APP, "f1"));
        // The message lists every name that was tried: the _COROUTINE_ and _LUA_ prefixed forms
        // and the plain one. It is passed as the assertion message so that a failure shows it.
        assertTrue((String) global(APP, "m1"),
                ((String) global(APP, "m1")).startsWith("Invalid method '[_COROUTINE_noSuchMethod, _LUA_noSuchMethod, noSuchMethod]'"));
        // a table where a string is wanted fails in the call, with its trace
        assertEquals(false, global(APP, "f2"));
        assertTrue(((String) global(APP, "m2")).contains("IllegalArgumentException"));
    }

    @Test
    public void coroutineMethodRunsOnThePoolAndResumesTheScript() throws Exception {
        // installFile is called from inside an async coroutine. The second result of
        // coroutine.running is true only on the main thread, so main records which thread the
        // script continued on after the call.
        run(APP, "function job()\n"
                + "  local result, ok = registry.getService('appmanagement'):installFile('/no/such.zip', 'x')\n"
                + "  local _, main = coroutine.running()\n"
                + "  done = { result, ok, main }\n"
                + "end\n"
                + "async(job)");

        assertTrue(isSet("done"));
        // Expected results: result is false because there is no such file, ok is true because the
        // call itself did not fail, and main is false because the script resumed inside its
        // coroutine rather than on the main thread.
        assertEquals(java.util.Arrays.asList(false, true, false), global(APP, "done"));
    }

    @Test
    public void pagePropertiesGoThroughGettersAndSetters() throws Exception {
        GlobalSandbox gs = AppStart.globalSandbox();
        // Runs in the page's own Lua state, where title is the page's widget. The setter must
        // change the shown text, which waitForText confirms. read and id exist only in the page
        // state, so global cannot read them from the app.
        gs.getPageSandbox(APP, "index").runLuaBufferDirect(
                "title.text = 'Changed'\nread = title.text\nid = title.id", null);
        assertNotNull(AppStart.waitForText(com.solrotor.tni.ui.activity.CAPActivity.instance, "Changed"));

        // To bring the page's values out, the app binds a handler on the shared global dispatcher
        // and the page posts read .. id. "Changedtitle" shows that the getter returned the new
        // text and that the widget's id is "title".
        run(APP, "sandbox.globalSandbox.dispatcher:bind('r', function(v) pageRead = v end)");
        gs.getPageSandbox(APP, "index").runLuaBufferDirect("sandbox.globalSandbox.dispatcher:post('r', read .. id)", null);
        assertTrue(isSet("pageRead"));
        assertEquals("Changedtitle", global(APP, "pageRead"));
    }

    @Test
    public void timersAsyncAndJson() throws Exception {
        // Sets up a 0.01 s interval capped at 3 runs, a 0.05 s interval that is cleared at once,
        // async with two arguments, a JSON round trip, and two failing calls. jsonDecode reports
        // its failure as nil followed by a message; setInterval reports its failure as a message
        // followed by false.
        run(APP, "ticks = 0\n"
                + "setInterval(function() ticks = ticks + 1 end, 0.01, 3)\n"
                + "stopped = setInterval(function() never = true end, 0.05)\n"
                + "clearInterval(stopped)\n"
                + "async(function(a, b) sum = a + b end, 2, 3)\n"
                + "json = jsonEncode({ list = { 1, 2 } })\n"
                + "decoded = jsonDecode('{\"k\": [true, \"v\"]}')\n"
                + "bad, why = jsonDecode('42')\n"
                + "notfn, notfnok = setInterval(1, 2)");

        assertTrue(waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                // ticks is a Lua number, so it is compared with a Double.
                return Double.valueOf(3).equals(global(APP, "ticks"));
            }
        }));
        // Tests for absence need a fixed wait: after 100 ms ticks must still be 3, which shows the
        // third argument caps the runs, and never must still be nil, which shows the cleared
        // interval never fired.
        Thread.sleep(100);
        assertEquals(3.0, global(APP, "ticks"));
        assertNull(global(APP, "never"));
        assertTrue(isSet("sum"));
        assertEquals(5.0, global(APP, "sum"));
        assertEquals("{\"list\":[1,2]}", global(APP, "json"));
        // A JSON object decodes to a Map and a JSON array decodes to a List.
        assertEquals(java.util.Arrays.asList(true, "v"), ((Map<?, ?>) global(APP, "decoded")).get("k"));
        assertNull(global(APP, "bad"));
        // A bare number is rejected as a top-level value, and the message ends with the input
        // text.
        assertEquals("invalid json format. - 42", global(APP, "why"));
        assertEquals("setInterval requires function as the first parameter.", global(APP, "notfn"));
        assertEquals(false, global(APP, "notfnok"));
    }

    @Test
    public void collectedTimerIsCleared() throws Exception {
        // local t is the only reference to the timer handle, so it becomes garbage once the chunk
        // ends.
        run(APP, "beats = 0\n"
                + "local t = setInterval(function() beats = beats + 1 end, 0.02)");
        assertTrue(waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return ((Double) global(APP, "beats")) > 0;
            }
        }));

        // the timer's userdata is gone: __gc reaches EOSTimer, which stops
        LuaState L = AppStart.lua(APP);
        // Each pass forces a full Lua collection, then reads beats twice, 60 ms apart (three 20 ms
        // periods). The loop stops at the first pass where beats does not change. It retries up to
        // 20 times because a single collection may not reach the timer's __gc at once. A further
        // 100 ms wait must then also show no new beats.
        Object before = null;
        for (int i = 0; i < 20; i++) {
            L.gc(LuaState.LUA_GC.LUA_GCCOLLECT, 0);
            before = global(APP, "beats");
            Thread.sleep(60);
            if (before.equals(global(APP, "beats"))) {
                break;
            }
        }
        Thread.sleep(100);
        assertEquals(before, global(APP, "beats"));
    }

    @Test
    public void javaCallsLuaFunctionsAndProxies() throws Exception {
        run(APP, "function add(a, b) return a + b, 'sum' end\n"
                + "function broken() error('boom') end");

        LuaFunction add = (LuaFunction) global(APP, "add");
        // Returns every Lua result in order, with numbers as Double: add(2, 3) gives 5.0 and
        // "sum".
        assertArrayEquals(new Object[] { 5.0, "sum" }, add.executeWithReturnValues(2, 3));
        // an error inside a callback returns nothing and reaches the framework's traceException
        assertNull(((LuaFunction) global(APP, "broken")).executeWithReturnValue());
        List<?> errors = (List<?>) global("framework", "errors");
        assertTrue(errors.toString(), errors.get(errors.size() - 1).toString().contains("boom"));

        // The proxy implements ILuaError by calling into the framework app's Lua state. Calling
        // traceException through it adds "other: message" to the same errors list.
        ILuaError proxy = (ILuaError) LuaProxyBuilder.buildProxy(ILuaError.class, AppStart.lua("framework"), 2);
        proxy.traceException("other", "message");
        errors = (List<?>) global("framework", "errors");
        assertEquals("other: message", errors.get(errors.size() - 1));
    }

    @Test
    public void eventsReachBoundFunctionsUntilUnbound() throws Exception {
        // w is the handle of the binding on the app's own dispatcher. Shake is bound on the global
        // dispatcher, which is a separate one.
        run(APP, "got = {}\n"
                + "local d = sandbox.dispatcher\n"
                + "w = d:bind('k', function(data) got[#got + 1] = data end)\n"
                + "d:post('k', 'one')\n"
                + "sandbox.globalSandbox.dispatcher:bind('Shake', function(data) shaken = data end)");
        assertTrue(waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                // Polls until the got table reads back as a List.
                return global(APP, "got") instanceof List;
            }
        }));
        assertEquals(java.util.Arrays.asList("one"), global(APP, "got"));

        // After unbind, the post of 'two' must not reach the function. The Shake event sent from
        // Java through CAPManager must reach the binding on the global dispatcher.
        run(APP, "w:unbind()\nsandbox.dispatcher:post('k', 'two')");
        CAPManager.sendEvent(new ShakeEvent("Shake"));
        assertTrue(isSet("shaken"));
        assertEquals("Shake", global(APP, "shaken"));
        // got still holds only "one", so the post that followed unbind was not delivered.
        assertEquals(java.util.Arrays.asList("one"), global(APP, "got"));
    }

    @Test
    public void collectionsDataAndImagesFromLua() throws Exception {
        AppSandbox app = AppStart.globalSandbox().getAppSandbox(APP);
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(new File(app.getDataFolder("."), "dot.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // A second getMap('prefs') call must see the 'a' that was put through the first, and
        // getList('items') must give the list that 'x' was added to. The file service's data must
        // match index.lua's size on disk and contain its text.
        assertEquals(0, run(APP, "local m = sandbox:getMap('prefs')\n"
                + "m:put('a', 1)\n"
                + "local l = m:getList('items')\n"
                + "l:add('x')\n"
                + "mapA = sandbox:getMap('prefs'):get('a')\n"
                + "listSize = m:getList('items'):size()\n"
                + "local data = registry.getService('file'):load('app:///index.lua')\n"
                + "dataLength = data.length\n"
                + "dataText = data:toString()\n"
                + "local image = registry.getService('image'):load('data:///dot.png')\n"
                + "imageSize = image.width .. 'x' .. image.height"));

        assertEquals(1.0, global(APP, "mapA"));
        assertEquals(1.0, global(APP, "listSize"));
        assertEquals((double) app.getFile("index.lua").length(), global(APP, "dataLength"));
        assertTrue(((String) global(APP, "dataText")).contains("function onCreated"));
        assertEquals("4x3", global(APP, "imageSize"));
    }
}
