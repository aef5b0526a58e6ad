/*
 * Robolectric tests of the page controller's stack. Each test starts the app, runs helper calls in
 * the top page's sandbox and reads the new top page as "appId:pageId". The Bootstrap script
 * records its lifecycle events in a global, which lifecycle() reads back.
 */
package com.hp.eos.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.solrotor.tni.ui.activity.AppStart;
import com.solrotor.tni.ui.activity.CAPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Moving between pages and apps, from scripts and with the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private CAPActivity activity;
    private PageControllerImpl controller;

    @Before
    public void start() throws Exception {
        activity = AppStart.start();
        controller = AppStart.pageController(activity);
    }

    private String top() {
        PageSandbox page = controller.getTopPage().getPageSandbox();
        return page.getAppId() + ":" + page.getPageId();
    }

    private String lifecycle() {
        AppSandbox bootstrap = AppStart.globalSandbox().getAppSandbox("Bootstrap");
        // String.valueOf makes a missing global compare as "null" instead of throwing.
        return String.valueOf(bootstrap.get("lifecycle")).trim();
    }

    private void run(String source) throws Exception {
        // Scripts always run in whatever page is on top, so after a push the next call goes to the
        // new page.
        controller.getTopPage().getPageSandbox().runLuaBufferDirect(source, null);
        AppStart.idle();
    }

    @Test
    public void pagesAndAppsArePushedAndPopped() throws Exception {
        run("helper:pushPage{ pageId = 'widgets' }");
        assertEquals("Bootstrap:widgets", top());
        run("helper:popPage{}");
        assertEquals("Bootstrap:index", top());
        // A popped page's sandbox is removed, so looking it up gives null.
        assertNull(AppStart.globalSandbox().getPageSandbox("Bootstrap", "widgets"));

        run("helper:pushApp{ appId = 'Second', from = 'index' }");
        assertEquals("Second:index", top());
        assertEquals(2, ApplicationModelManager.getInstance().appCount());
        run("helper:popApp{}");
        assertEquals("Bootstrap:index", top());
        assertEquals(1, ApplicationModelManager.getInstance().appCount());
        // After the push and pop of Second, the Bootstrap script's recorded events must be exactly
        // this sequence.
        assertEquals("created:index fronted idle destroyed", lifecycle());
    }

    @Test
    public void popToTheFirstPageOrToANamedPage() throws Exception {
        run("helper:pushPage{ pageId = 'widgets' }");
        run("helper:pushPage{ pageId = 'list' }");
        run("helper:pushPage{ pageId = 'scroll' }");
        // Popping to a named page drops everything above it, so widgets, list, scroll becomes
        // widgets.
        run("helper:popPage{ pageId = 'widgets' }");
        assertEquals("Bootstrap:widgets", top());
        run("helper:pushPage{ pageId = 'list' }");
        // toTop pops back to the first page, leaving a single page.
        run("helper:popPage{ toTop = true }");
        assertEquals("Bootstrap:index", top());
        assertEquals(1, controller.getPageCount());
    }

    @Test
    public void switchingReplacesTheAppOrThePage() throws Exception {
        // switchApp replaces the current app instead of stacking it, so the app count stays 1.
        // switchPage likewise replaces the top page, so pushing Bootstrap and then switching
        // leaves two pages.
        run("helper:switchApp{ appId = 'Second' }");
        assertEquals("Second:index", top());
        assertEquals(1, ApplicationModelManager.getInstance().appCount());

        run("helper:pushApp{ appId = 'Bootstrap' }");
        run("helper:switchPage{ pageId = 'widgets' }");
        assertEquals("Bootstrap:widgets", top());
        assertEquals(2, controller.getPageCount());
    }

    @Test
    public void backKeyPopsUnlessThePageKeepsIt() throws Exception {
        run("helper:pushApp{ appId = 'Second' }");
        // keepBack is read by the page's back handling. While it is true the page keeps the back
        // key and records "back" instead of being popped.
        run("keepBack = true");
        activity.onBackPressed();
        AppStart.idle();
        assertEquals("Second:index", top());
        assertTrue(lifecycle(), lifecycle().endsWith("back"));

        run("keepBack = false");
        activity.onBackPressed();
        AppStart.idle();
        assertEquals("Bootstrap:index", top());
    }

    @Test
    public void stackRules() throws Exception {
        // the last page stays
        run("helper:popPage{}");
        assertEquals("Bootstrap:index", top());
        assertEquals(1, controller.getPageCount());

        // popAndPushApp needs popToAppId; an app not in the stack pops all but the first app
        run("helper:pushApp{ appId = 'Second' }");
        run("helper:popAndPushApp{ appId = 'Second', popToAppId = 'Nowhere' }");
        assertEquals("Second:index", top());
        assertEquals(2, ApplicationModelManager.getInstance().appCount());
        // Without popToAppId the stack is expected to stay at two apps.
        run("helper:popAndPushApp{ appId = 'Second' }");
        assertEquals(2, ApplicationModelManager.getInstance().appCount());
    }
}
