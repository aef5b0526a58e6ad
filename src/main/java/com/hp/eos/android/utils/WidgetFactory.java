/*
 * Maps type names from page data to UI model classes, and each model class to the widget class
 * that renders it, then builds models and widgets from parsed ModelData by reflection. A page
 * definition enters through fillPageModel, which reads and parses the page file, turns its layout
 * entries into models through createModel, and recurses into tab pages. createWidget later turns
 * those models into widgets, picking a constructor by signature; for items with an id it also
 * binds the widget into the page's Lua environment table. The static block fills the two static
 * maps, register can add to them, and every lookup reads them.
 */
package com.hp.eos.android.utils;

import android.util.Log;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.MetroTabPageModel;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.model.ButtonModel;
import com.hp.eos.android.model.FrameModel;
import com.hp.eos.android.model.HBoxModel;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.model.LabelModel;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.model.SectionListModel;
import com.hp.eos.android.model.SwitchModel;
import com.hp.eos.android.model.TextAreaModel;
import com.hp.eos.android.model.TextFieldModel;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.VideoModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.BusyWidget;
import com.hp.eos.android.widget.ButtonWidget;
import com.hp.eos.android.widget.FrameWidget;
import com.hp.eos.android.widget.HBoxWidget;
import com.hp.eos.android.widget.ImageWidget;
import com.hp.eos.android.widget.LabelWidget;
import com.hp.eos.android.widget.ScrollViewWidget;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.android.widget.SwitchWidget;
import com.hp.eos.android.widget.TextAreaWidget;
import com.hp.eos.android.widget.TextFieldWidget;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.eos.android.widget.VBoxWidget;
import com.hp.eos.android.widget.VideoWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.android.widget.WebViewWidget;
import com.hp.eos.android.widget.cframe.SubPage;
import com.hp.eos.luajava.LuaState;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;

/**
 * This is a static utils to create widget model or widget object.
 */
public final class WidgetFactory {
    
    private static final String TAG = WidgetFactory.class.getName();
    
    /**
     * Keyed by the qName written in page data, such as "label"; registering the same qName again
     * replaces the earlier model class.
     */
    private static final Map<String, Class<? extends UIModel>> modelMapping;
    
    /**
     * Keyed by the exact model class, because createWidget looks up model.getClass(); a model
     * subclass that was never registered finds no widget.
     */
    private static final Map<Class<? extends UIModel>, Class<? extends AbstractUIWidget<?>>> widgetMapping;
    
    static {
        modelMapping = new HashMap<String, Class<? extends UIModel>>();
        widgetMapping = new HashMap<Class<? extends UIModel>, Class<? extends AbstractUIWidget<?>>>();

        // Built-in pairs; each qName is the value a page item carries in its "qName" field.
        register("view", ViewModel.class, (Class) ViewWidget.class);
        register("image", ImageModel.class, ImageWidget.class);
        register("button", ButtonModel.class, ButtonWidget.class);
        register("switch", SwitchModel.class, SwitchWidget.class);
        register("vbox", VBoxModel.class, VBoxWidget.class);
        register("hbox", HBoxModel.class, HBoxWidget.class);
        register("textfield", TextFieldModel.class, TextFieldWidget.class);
        register("label", LabelModel.class, LabelWidget.class);
        register("textarea", TextAreaModel.class, TextAreaWidget.class);
        register("webview", WebViewModel.class, WebViewWidget.class);
        register("toolbar", ToolBarModel.class, ToolBarWidget.class);
        register("scrollview", ScrollViewModel.class, ScrollViewWidget.class);
        register("video", VideoModel.class, VideoWidget.class);
        register("frame", FrameModel.class, FrameWidget.class);
        register("list", SectionListModel.class, SectionListWidget.class);
        register("busy", BusyModel.class, BusyWidget.class);
    }
    
    /**
     * Register a UI model and widget pair into the widget factory.
     * @param qName The qName of the UI model, must not be empty.
     * @param modelClass The Java object of the UI model class.
     * @param widgetClass The Java object of the widget class.
     */
    public static void register(String qName, Class<? extends UIModel> modelClass, Class<? extends AbstractUIWidget<?>> widgetClass) {
        // A null or empty qName and a null widget class are rejected, while a null model class is
        // replaced just below.
        if (StringUtils.isEmpty(qName)) {
            throw new IllegalArgumentException("qName must not be empty.");
        }
        
        // Every registration without a model class shares the UIModel key, so the last widget
        // class registered that way wins.
        if (modelClass == null) {
            modelClass = UIModel.class;
        }
        
        if (widgetClass == null) {
            throw new NullArgumentException("widgetClass");
        }
        
        // A second registration with the same qName or model class overwrites the previous entry
        // in that map.
        modelMapping.put(qName, modelClass);
        widgetMapping.put(modelClass, widgetClass);
    }
    
    /**
     * Create a new UI model from ModelData.
     * @param data The model data, must not be null.
     * @return Return the created UI model.
     */
    public static <T extends UIModel> T createModel(ModelData data) {
        // Passing null lets the "qName" stored in the data choose the model class.
        return createModel(null, data);
    }
    
    /**
     * Create a new UI model from ModelData with the explicit defined qName.
     * @param qName If this qName is specified, it will override which defined in the ModelData, otherwise it will use the qName which defined in the ModelData.
     * @param data The model data, must not be null.
     * @return Return the created UI model.
     */
    private static <T extends UIModel> T createModel(String qName, ModelData data) {
    	
        if (data == null) {
            throw new NullArgumentException("data");
        }
        
        // An explicit qName wins; otherwise the data's own "qName" field decides, and data without
        // one yields null instead of an exception.
        if (qName == null) {
            qName = data.getString("qName");
            if (qName == null) {
                Log.w(TAG, String.format("Unable to create widget model is null"));
                return null;
            }
            
        }
        
        // An unknown type name is logged and gives null, so callers such as fillPageModel just
        // skip that entry.
        Class<? extends UIModel> modelClass = modelMapping.get(qName);
        if (modelClass == null) {
            Log.w(TAG, String.format("Unable to find widget model: %s.", qName));
            return null;
        }
        
        // Each registered model class needs a public no-argument constructor; the new instance is
        // then filled from the data. Any reflection or merge failure is logged and returns null.
        try {
            @SuppressWarnings("unchecked")
            T model = (T)modelClass.getConstructor().newInstance();
            model.mergeFromModelData(data);
            return model;
        } catch (Exception e) {
            Log.w(TAG, String.format("Unable to create widget model: %s.", qName), e);
            return null;
        }
    }
    
    /**
     * Create a widget object with the UI model.
     * @param model The UI model, must not be null.
     * @param pageSandbox pageSandbox object.
     * @return Returns created widget object.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractUIWidget<?>> T createWidget(UIModel model, PageSandbox pageSandbox) {
        // Null arguments throw, while an unregistered model class or a failed construction returns
        // null.
        if (model == null) {
            throw new NullArgumentException("model");
        }

        if (pageSandbox == null) {
            throw new NullArgumentException("globalSandbox");
        }

        Class<? extends UIModel> modelClass = model.getClass();
        Class<? extends AbstractUIWidget<?>> widgetClass = widgetMapping.get(modelClass);
        if (widgetClass == null) {
            Log.w(TAG, String.format("Unable to find widget: %s.", modelClass));
            return null;
        }

        try {
            Constructor<?> constructor;
            try {
                // A constructor that takes the exact model class is preferred; if the widget
                // declares only one taking UIModel, that one is used. If neither exists, the
                // NoSuchMethodException reaches the outer catch and null is returned.
                constructor = widgetClass.getConstructor(modelClass, PageSandbox.class);
            } catch (NoSuchMethodException e) {
                constructor = widgetClass.getConstructor(UIModel.class, PageSandbox.class);
            }
            AbstractUIWidget widget = (AbstractUIWidget) constructor.newInstance(model, pageSandbox);

            // -2 means "no reference"
            final String itemId = model.getItemId();
            // Only items with a non-empty itemId, on a page whose Lua environment has a reference
            // (envRef not -2), are published to Lua; other widgets are returned unbound.
            if (StringUtils.isNotEmpty(itemId) && widget.getPageSandbox().envRef != -2) {
                LuaState lua = widget.getPageSandbox().getAppSandbox().getLua();
                // The Lua state stays locked for the whole stack sequence below, which pushes the
                // environment table, works on it and pops it again before unlocking.
                lua.lock();
                // Pushes the page's environment table from the registry, then its current value
                // under itemId, leaving env and that value on the stack.
                lua.rawGetI(LuaState.LUA_REGISTRYINDEX, widget.getPageSandbox().envRef);
                lua.getField(-1, itemId);
                Object oldObject = null;
                if (lua.isJavaObject(-1)) {
                    oldObject = lua.toJavaObject(-1);
                }
                // Pops the old value, leaving only env on the stack.
                lua.pop(1);
                if (oldObject != null && oldObject instanceof AbstractUIWidget) {
                    AbstractUIWidget oldWidget = (AbstractUIWidget)oldObject;
                    // An earlier widget under the same itemId is released only if it still holds a
                    // reference (not -2) made in this same root state. Its reference is dropped
                    // from its own environment table and reset to -2, so it cannot be released
                    // twice.
                    if (oldWidget.getRef() != -2 && oldWidget.getRefState().equals(lua.rootState())) {
                        lua.rawGetI(LuaState.LUA_REGISTRYINDEX, oldWidget.getEnvRef());
                        lua.LunRef(-1, oldWidget.getRef());
                        lua.pop(1);
                        oldWidget.setRef(-2, null);
                    }
                }

                // The stack becomes env, itemId, widget; setTable(-3) stores env[itemId] = widget
                // and pops the key and value, so the last pop removes env.
                lua.pushObject(itemId);
                lua.pushObject(widget);
                lua.setTable(-3);
                lua.pop(1);
                lua.unlock();
            }

            return (T) widget;
        } catch (Exception e) {
            Log.w(TAG, String.format("Unable to create widget: %s.", widgetClass), e);
            return null;
        }
    }
    
    /**
     * Create a widget object with the UI model.
     * @param model The UI model, must not be null.
     * @param view Container layout for the widget.
     * @param pageSandbox pageSandbox object.
     * @return Returns created widget object.
     */
    public static <T extends AbstractUIWidget<?>> T createWidget(UIModel model, EOSLayout view, PageSandbox pageSandbox) {
        // Unlike the two-argument overload, this one never binds the widget into the Lua
        // environment by itemId.
        if (model == null) {
            throw new NullArgumentException("model");
        }
        
        if (pageSandbox == null) {
            throw new NullArgumentException("globalSandbox");
        }
        
        Class<? extends UIModel> modelClass = model.getClass();
        Class<? extends AbstractUIWidget<?>> widgetClass = widgetMapping.get(modelClass);
        if (widgetClass == null) {
            Log.w(TAG, String.format("Unable to find widget: %s.", modelClass));
            return null;
        }
        
        try {
            Constructor<?> constructor;
            try {
                // Constructors are tried in this order: (exact model class, EOSLayout,
                // PageSandbox) with the container passed in, then (exact model class,
                // PageSandbox), then (UIModel, PageSandbox); the last two leave out the view. If
                // even the last lookup fails, or a constructor throws, the error is logged and
                // null is returned.
                constructor = widgetClass.getConstructor(modelClass, EOSLayout.class, PageSandbox.class);
                @SuppressWarnings("unchecked")
                T t = (T) constructor.newInstance(model, view, pageSandbox);
                return t;
            } catch (NoSuchMethodException e) {
                try {
                    constructor = widgetClass.getConstructor(modelClass, PageSandbox.class);
                } catch (NoSuchMethodException nsme) {
                    constructor = widgetClass.getConstructor(UIModel.class, PageSandbox.class);
                }
                @SuppressWarnings("unchecked")
                T t = (T) constructor.newInstance(model, pageSandbox);
                return t;
            }
        } catch (Exception e) {
            Log.w(TAG, String.format("Unable to create widget: %s.", widgetClass), e);
            return null;
        }
    }
    
    /**
     * Create a widget object with the ModelData.
     * @param data The ModelData, must not be null.
     * @param pageSandbox pageSandbox object.
     * @return Returns created widget object.
     */
    public static <T extends AbstractUIWidget<?>> T createWidget(ModelData data, PageSandbox pageSandbox) {
        // Delegates with a null qName, so the data's own qName picks the model type.
        return createWidget(null, data, pageSandbox);
    }
    @SuppressWarnings("unchecked")
    public static <T extends AbstractUIWidget<?>> T createWidget(String qName, ModelData data, PageSandbox pageSandbox) {
        // A model that cannot be built stops here with null; otherwise widget creation follows the
        // itemId binding rules of createWidget(UIModel, PageSandbox).
        UIModel model = createModel(qName, data);
        if (model == null) {
            return null;
        }
        return (T)createWidget(model, pageSandbox);
    }
    
    /**
     * Creates a page object.
     * @param pageModel A page model object, must not be null.
     * @param appSandbox A app sandbox object, must not be null.
     * @return Returns the created page object.
     */
    public static PagePanel createPage(PageModel pageModel, AppSandbox appSandbox) {
    	// The sandbox is created and registered with the app sandbox before the page, because the
    	// Page constructor receives it; setPage then links the sandbox back to the page.
    	PageSandbox sandbox = new PageSandbox(appSandbox, pageModel);
    	appSandbox.addPageSandbox(sandbox);
        Page page = new Page(pageModel, sandbox);
        sandbox.setPage(page);
        return page;
    }
    
    public static PagePanel createSubPage(PageModel pageModel, AppSandbox appSandbox, PageController pageController) {
        // Same order as createPage, except the page controller is set on the sandbox before
        // registration and the page is a SubPage.
        PageSandbox sandbox = new PageSandbox(appSandbox, pageModel);
        sandbox.setPageController(pageController);
        appSandbox.addPageSandbox(sandbox);
        SubPage page = new SubPage(pageModel, sandbox);
        sandbox.setPage(page);
        return page;
    }
    
    public static void fillPageModel(PageModel pageModel, final GlobalSandbox globalSandbox)
    {
    	// A page without an application model cannot be matched to an app sandbox, so it is logged
    	// and left untouched; globalSandbox must be non-null, as it is dereferenced below.
    	if (pageModel == null || pageModel.getAppModel() == null)
    	{
    		Log.e(TAG, "pageModel or appModel is null");
    		return;
    	}
    	
    	AppSandbox appSandbox = globalSandbox.getAppSandbox(pageModel.getAppModel().getId());
    	// An empty page id means the app's index page: the id is taken from the manifest, and if
    	// the manifest names none the page stays unfilled.
    	if (StringUtils.isEmpty(pageModel.getId())) {
    	    pageModel.setId(appSandbox.getManifest().getIndex());
            if (StringUtils.isEmpty(pageModel.getId())) {
                Log.e(TAG, String.format("Unable to find the index page for %s %s.", pageModel.getAppModel().getId(), appSandbox.getAppVersion()));
                return;
            }
    	}

    	// The app sandbox turns the page id into a definition path, which is read through
    	// FileCache; null bytes stop the fill with an error log.
    	byte[] bytes = FileCache.readFile(appSandbox.getPageDefinition(pageModel.getId()), globalSandbox);
    	if (bytes == null) {
    	    Log.e(TAG, "page not found: " +pageModel.getId());
    	    return;
    	}
    	
        ModelData data = ModelDataFactory.parse(bytes);

        if (data != null) {
            // Each metadata entry adds its key and value to the page's metadata; script entries
            // are appended in document order.
            for (ModelData item : data.each("metadata")) {
                pageModel.getMetadatas().put(item.getString("key"), item.getString("value"));
            }
            
            for (ModelData item : data.each("scripts")) {
                pageModel.getScripts().add(new ScriptModel(item.getString("src")));
            }

            // Schema "v1", compared case-insensitively, stores one "layout" object that is always
            // built as a view; any other or missing schema treats "layout" as a list of items,
            // each typed by its own qName.
            if (StringUtils.equalsIgnoreCase(data.getString("schema"), "v1")) {
            	ModelData layoutData = data.getChild("layout");
            	if (layoutData != null)
            	{
            		ViewModel layout = createModel("view", layoutData);
	                if (layout != null) {
	                    // Overflow defaults to hidden only when the data leaves it out; an
	                    // explicit value set by the merge is kept.
	                    if (!layoutData.has("overflow")) {
	                        layout.overflow = ViewModel.OverflowType.OverflowTypeHidden;
	                    }
	                    pageModel.setLayout(layout);
	                }
            	}
            } else {
            	// Other schemas get a root view with hidden overflow; items that createModel
            	// cannot build are left out, so an empty or fully unknown list still yields an
            	// empty container.
            	ViewModel container = new ViewModel();
            	container.overflow = ViewModel.OverflowType.OverflowTypeHidden;
                for (ModelData item : data.each("layout")) {
                	UIModel model = createModel(item);
                    if (model != null) {
                    	container.addSubItem(model);
                    }
                }
                pageModel.setLayout(container);
            }

            // A metrotab block takes precedence, and tabcontrol is read only when there is no
            // metrotab, so a page never gets both.
            ModelData metrotab = data.getChild("metrotab");
            if (metrotab != null) {
            	fillMetroTabPageModel(pageModel, metrotab, globalSandbox);
            } else {
                ModelData tab = data.getChild("tabcontrol");
                if (tab != null) {
                	fillTabPageModel(pageModel, tab, globalSandbox);
                }
            }
        } else {
            Log.e(TAG, "Unable to parse the model file.");
        }
    }
    
    protected static void fillMetroTabPageModel(PageModel pageModel, ModelData metrotabData, final GlobalSandbox globalSandbox)
    {
    	MetroTabPageModel metroTabPageModel = new MetroTabPageModel();
    	pageModel.setTab(true);
        // Unlike fillTabPageModel, "selected" is read here without a default.
        pageModel.setSelectedTab(metrotabData.getInteger("selected"));

        // The four background keys are copied into a view definition, so the tab container is set
        // up through the same merge path as ordinary views.
        ModelData containerData = ModelDataFactory.createBuilder("view")
                .copy(metrotabData, "backgroundAlpha")
                .copy(metrotabData, "backgroundColor")
                .copy(metrotabData, "backgroundImage")
                .copy(metrotabData, "backgroundScale")
                .done();

        ViewModel container = new ViewModel();
        container.mergeFromModelData(containerData);
        metroTabPageModel.setContainerModel(container);
        ViewModel header = new ViewModel();
        header.mergeFromModelData(metrotabData.getChild("header"));
        metroTabPageModel.setHeader(header);

        // The "controls" child is used without a null check, so metrotab data must contain it.
        ModelData control = metrotabData.getChild("controls");
        metroTabPageModel.getControls().setHeight(control.getInteger("height"));
        metroTabPageModel.getControls().setMarginLeft(control.getInteger("marginLeft"));
        metroTabPageModel.getControls().setActiveFontColor(control.getString("activeFontColor"));
        metroTabPageModel.getControls().setActiveFontSize(control.getFloat("activeFontSize"));
        metroTabPageModel.getControls().setInactiveFontColor(control.getString("inactiveFontColor"));
        metroTabPageModel.getControls().setInactiveFontSize(control.getFloat("inactiveFontSize"));

        

        // Each subitem becomes a tab with its own application model whose page stack starts with
        // the named page, so a tab can show a page from another app.
        for (ModelData item : metrotabData.each("subitems")) {
            TabPageItemModel tabPageItem = new TabPageItemModel();
            
            tabPageItem.setLabel(item.getString("label"));
            tabPageItem.setName(item.getString("name"));
            
            ApplicationModel appModel = new ApplicationModel(item.getString("appId"));
            PageModel pageModelTemp = new PageModel(item.getString("page"));
            appModel.getPageModels().push(pageModelTemp);
            pageModelTemp.setAppModel(appModel);
            
            // A subitem without appId stays in the current application, taking the parent page's
            // app id.
            if(appModel.getId() == null)
            {
            	appModel.setId(pageModel.getAppModel().getId());
            }
            
            tabPageItem.getAppModels().add(appModel);
            pageModel.getTabs().add(tabPageItem);
            
            // A tab without a page id is still listed, but its page model is not filled.
            if(pageModelTemp.getId() == null)
            {
            	continue;
            }
            
            // Recursive call: a tab page may itself declare tabs, so definitions load depth-first.
            fillPageModel(pageModelTemp, globalSandbox);
            
    		
    		
        }
        
        // The metro model is attached only after every subitem is processed.
        pageModel.setMetroTabPageModel(metroTabPageModel);
    }
    
    protected static void fillTabPageModel(PageModel pageModel, ModelData tabData, final GlobalSandbox globalSandbox)
    {
    	pageModel.setTab(true);
        // A missing "selected" value defaults to the first tab, index 0.
        pageModel.setSelectedTab(tabData.getInteger("selected", 0));

        // Builds each tab the same way as fillMetroTabPageModel, and also reads image, onclick and
        // badge; no metro container or header is built.
        for (ModelData item : tabData.each("subitems")) {
            TabPageItemModel tabPageItem = new TabPageItemModel();
            
            tabPageItem.setLabel(item.getString("label"));
            tabPageItem.setImage(item.getString("image"));
            tabPageItem.setOnclick(item.getString("onclick"));
            tabPageItem.setName(item.getString("name"));
            tabPageItem.setBadge(item.getString("badge"));
            
            ApplicationModel appModel = new ApplicationModel(item.getString("appId"));
            PageModel pageModelTemp = new PageModel(item.getString("page"));
            appModel.getPageModels().push(pageModelTemp);
            pageModelTemp.setAppModel(appModel);
            
            if(appModel.getId() == null)
            {
            	appModel.setId(pageModel.getAppModel().getId());
            }
            
            tabPageItem.getAppModels().add(appModel);
            pageModel.getTabs().add(tabPageItem);
            
            if(pageModelTemp.getId() == null)
            {
            	continue;
            }
            
            fillPageModel(pageModelTemp, globalSandbox);
    		
        }
    }
}
