/*
 * Shows a sectioned, pinned-header list whose content, sizes and templates come from values set
 * through the _LUA_ methods, each either a constant or a LuaFunction that getInteger, getBoolean,
 * getList and getMap call with (widget, section, row). setDataProvider groups an items list into
 * ListSectionModel buckets sorted by their order value, then swaps them into sectionList and
 * either calls init or refreshes the adapter. SectionedAdapter builds row, section header and
 * option views from ListWidgetCell pools keyed by identifier, and it caches row heights under
 * "section_row" keys. The list sits inside a pull-to-refresh wrapper whose drag-down view and
 * callbacks also come from Lua, and an optional AlphabetBar turns touches into section jumps.
 * onCreateView must run before init, setDataProvider or the row_action setter, because it creates
 * listView and the refresh wrapper they use.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.SectionListModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.view.SectionedBaseAdapter;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.view.draglist.DragSortListView;
import com.hp.eos.view.refreshable.LoadingLayout;
import com.hp.eos.view.refreshable.PullInfoBase;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.eos.view.refreshable.PullToRefreshPinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements ListWidgetDelegate for scrolling and reloading, PullInfoBase to give the
 * pull-to-refresh view its distances, drag-down view and callbacks, and ScrollTabHolder to pass
 * list scrolls on to an outer holder.
 */
public class SectionListWidget extends AbstractUIWidget<SectionListModel> implements ListWidgetDelegate, PullInfoBase, ScrollTabHolder {
	/**
	 * Sections in display order. The UI-thread runnable in setDataProvider replaces the whole
	 * list. The adapter reads it only when section_count, row_count or row_data are not set.
	 */
	public List<ListSectionModel> sectionList = new ArrayList<ListSectionModel>(2);
    /**
     * Created once in createListView. listView is its refreshable inner view, and init adds this
     * wrapper to root.
     */
    public PullToRefreshPinnedSectionListView mpPullToRefreshPinnedSectionListView;
    /**
     * Set when a refresh starts, so that closeDragDown knows which view to complete. It stays null
     * until the first pull.
     */
    public PullToRefreshBase<ListView> currentrefreshView;
    public PinnedHeaderListView listView;
    /**
     * Added as a list header only if it is set before onCreateView runs.
     */
    private ViewGroup headerView;
    private SectionedAdapter expandableListAdapter;
	private Context mContext;
    public EOSLayout root;
	public float pull_height;
	public LoadingLayout pullView;
    private final String TAG = "SectionListWidget";
    /**
     * Idle cells grouped by identifier. A cell leaves its pool in getReuseCell and comes back
     * through returnReuseCell when its host FrameLayout is recycled.
     */
    private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
    /**
     * Every cell that createReuseCell has built, whether it is pooled or on screen, so that
     * onDestroy can destroy each cell's widget.
     */
    private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();
	/**
	 * Pixel height of the measured drag-down view. It is 0 until getPullDragDownView has run its
	 * runnable.
	 */
	private int maxScoller;
	/**
	 * Default index titles. AlphabetBar.initView replaces them when index_titles resolves to a
	 * list.
	 */
	public String[] alphabet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	/**
	 * Always builds a new cell and never looks in the pool. The widget comes from WidgetFactory
	 * for the page sandbox and its view is created once here, with the time taken logged in
	 * milliseconds. The cell is recorded in allCells but not pooled, so the caller holds it until
	 * returnReuseCell is called.
	 */
	private ListWidgetCell createReuseCell(String identifier, UIModel m) {
        ListWidgetCell cell = null;
        cell = new ListWidgetCell(mContext);
        cell.setWillNotDraw(true);
        cell.setAlwaysDrawnWithCacheEnabled(true);
        cell.setClipChildren(true);
        cell.identifier = identifier;
        AbstractUIWidget widget = WidgetFactory.createWidget(m, cell, getPageSandbox());
        long start = System.currentTimeMillis();
        widget.createView();
        Log.d(TAG, "createReuseCell-------->" + identifier + " --->" + (System.currentTimeMillis() - start));
        cell.setWidget(widget);
        allCells.add(cell);
        return cell;
    }

    /**
     * Pops the most recently returned idle cell, so pooling is last-in first-out. An unknown
     * identifier, including null, gets an empty pool and the call returns null, which tells the
     * caller to create a cell.
     */
    private ListWidgetCell getReuseCell(String identifier) {
        ArrayList<ListWidgetCell> list = reuseMap.get(identifier);
        if (list == null) {
            list = new ArrayList<ListWidgetCell>();
            reuseMap.put(identifier, list);
        }
        if (list.size() > 0) {
            return list.remove(list.size() - 1);
        }
        return null;
    }

    /**
     * Puts the cell back into the pool named by its own identifier, creating that pool on first
     * use, without detaching it from its current parent.
     */
    private void returnReuseCell(ListWidgetCell cell) {
        ArrayList<ListWidgetCell> list = reuseMap.get(cell.identifier);
        if (list == null) {
            list = new ArrayList<ListWidgetCell>();
            reuseMap.put(cell.identifier, list);
        }

        list.add(cell);
    }

    /**
     * Row heights keyed by "section_position", for example "2_5". Each row's row_height is
     * therefore evaluated once per data set. It is cleared on new data and on reload.
     */
    HashMap<String, Integer> heights = new HashMap<String, Integer>();

	/**
	 * Each setter below releases the previously stored Lua value with OSUtils.unref before storing
	 * the new one, and onDestroy releases them all.
	 */
	public void _LUA_set__section_header_height(Object section_header_height) {
		OSUtils.unref(model.section_header_height);
		model.section_header_height = section_header_height;
	}
	
	public Object _LUA_get__section_header_height() {
		return model.section_header_height;
	}
	
	public void _LUA_set__section_header_data(Object section_header_data) {
		OSUtils.unref(model.section_header_data);
		model.section_header_data = section_header_data;
	}
	
	public void _LUA_set__section_header_layout(Object section_header_layout) {
		OSUtils.unref(model.section_header_layout);
		model.section_header_layout = section_header_layout;
	}
	
	public Object _LUA_get__section_header_layout() {
		return model.section_header_layout;
	}
	
	public void _LUA_set__section_footer_height(Object section_footer_height) {
		OSUtils.unref(model.section_footer_height);
		model.section_footer_height = section_footer_height;
	}
	
	public Object _LUA_get__section_footer_height() {
		return model.section_footer_height;
	}
	
	public void _LUA_set__section_count(Object section_count) {
		OSUtils.unref(model.section_count);
		model.section_count = section_count;
	}
	
	public Object _LUA_get__section_count() {
		return model.section_count;
	}
	
	public void _LUA_set__row_count(Object row_count) {
		OSUtils.unref(model.row_count);
		model.row_count = row_count;
	}
	
	public Object _LUA_get__row_count() {
		return model.row_count;
	}
	
	public void _LUA_set__row_data(Object row_data) {
		OSUtils.unref(model.row_data);
		model.row_data = row_data;
	}
	
	public Object _LUA_get__row_data() {
		return model.row_data;
	}

    /**
     * Besides storing the value, this turns on the list's option mode, so listView must already
     * exist, which means after onCreateView.
     */
    public void _LUA_set__row_action(Object row_action) {
        OSUtils.unref(model.row_action);
        model.row_action = row_action;
        listView.setOptionEnable(true);
    }
	
	public void _LUA_set__row_layout(Object row_layout) {
		OSUtils.unref(model.row_layout);
		model.row_layout = row_layout;
	}
	
	public void _LUA_set__row_height(Object row_height) {
		OSUtils.unref(model.row_height);
		model.row_height = row_height;
	}
	
	public Object _LUA_get__row_height() {
		return model.row_height;
	}
	
	/**
	 * Any existing index bar is rebuilt in a runnable handed to CAPManager.runOnUiThread, so it
	 * picks up the new titles.
	 */
	public void _LUA_set__index_titles(Object index_titles) {
		OSUtils.unref(model.index_titles);
		model.index_titles = index_titles;
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(alphabetBar!=null) {
                    alphabetBar.removeAllViews();
                    alphabetBar.initView();
                }
            }
        });
	}
	
	public void _LUA_set__title_index(Object title_index) {
		OSUtils.unref(model.title_index);
		model.title_index = title_index;
	}

	public void _LUA_set__row_moveable(Object row_moveable) {
		OSUtils.unref(model.row_moveable);
		model.row_moveable = row_moveable;
	}

	public void _LUA_set__row_onmove(Object row_onmove) {
		OSUtils.unref(model.row_onmove);
		model.row_onmove = row_onmove;
	}

	public SectionListWidget(SectionListModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	/**
	 * A LuaFunction is called with (lw, section, row) and its result is used instead. Only a
	 * Double converts, truncated toward zero, so 44.9 gives 44. Null, strings and any other type
	 * give 0.
	 */
	public int getInteger(Object obj, SectionListWidget lw, Object section, Object row) {
		if(obj == null) {
			return 0;
		}
		if (obj instanceof LuaFunction) {
			LuaFunction func = (LuaFunction) obj;
			obj = func.executeWithReturnValue(lw, section, row);
		}
		if (obj instanceof Double) {
			double height = (Double) obj;
			return (int) height;
		}
		return 0;
	}

	/**
	 * Goes through the value's string form, so only a value printing as "true" in any case gives
	 * true. For example, a Lua true gives "true" and so true, while 1.0 gives "1.0" and so false.
	 */
	public boolean getBoolean(Object obj, SectionListWidget lw, Object section, Object row) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof LuaFunction) {
			LuaFunction func = (LuaFunction) obj;
			obj = func.executeWithReturnValue(lw, section, row);
		}
		if (obj != null) {
			return Boolean.valueOf(obj + "");
		}
		return false;
	}

	/**
	 * Resolves a function the same way as getInteger and returns the result only when it is a
	 * List, otherwise null.
	 */
	public List<?> getList(Object obj, SectionListWidget lw, Object section, Object row) {
		if(obj == null) {
			return null;
		}
		if (obj instanceof LuaFunction) {
			LuaFunction func = (LuaFunction) obj;
			obj = func.executeWithReturnValue(lw, section, row);
		}
		if (obj instanceof List<?>) {
			return (List<?>) obj;
		}
		return null;
	}

	/**
	 * Resolves a function the same way and returns the result only when it is a Map, otherwise
	 * null.
	 */
	public Map<?, ?> getMap(Object obj, SectionListWidget lw, Object section, Object row) {
		if(obj == null) {
			return null;
		}
		if (obj instanceof LuaFunction) {
			LuaFunction func = (LuaFunction) obj;
			obj = func.executeWithReturnValue(lw, section, row);
		}
		if (obj instanceof Map<?, ?>) {
			return (Map<?, ?>) obj;
		}
		return null;
	}

    public View getListView()
    {
        return listView;
    }


    /**
     * Has an effect only before onCreateView, because that is where the header is added to the
     * list.
     */
    public void setHeadView(ViewGroup headerview){
        headerView = headerview;
    }

    public ViewGroup getHeadView(){
        return headerView;
    }

	/**
	 * Creates root and the list inside its refresh wrapper. Pull-to-refresh is enabled exactly
	 * when dragDownMinMovement is non-zero. The adapter is not attached here; init does that when
	 * the first data arrives.
	 */
	@Override
	protected void onCreateView(Context context) {
		root = new EOSLayout(context);
		mContext = context;
        listView = (PinnedHeaderListView) createListView(context);


        if(this.model.dragDownMinMovement == 0.0f)
        {
            this.mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(false);
        }
        else
        {
            this.mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
        }
		listView.setCacheColorHint(0);

        listView.setDivider(null);
        listView.setFadingEdgeLength(0);
        listView.setScrollbarFadingEnabled(false);

        if(headerView != null)
            listView.addHeaderView(headerView);
	}

	/**
	 * Runs its body once, because it is guarded by expandableListAdapter being null. It attaches
	 * the adapter, fills root with the refresh wrapper and, when indexable, adds the alphabet bar
	 * above it.
	 */
	public void init() {
		if (expandableListAdapter == null) {
            getExpandableListAdapter();
            if (Build.VERSION.SDK_INT >= 11) {
                listView.setMotionEventSplittingEnabled(model.isSplitMotionEvents());
            }
            Log.d(TAG, "create sectionlist");
            root.addView(this.mpPullToRefreshPinnedSectionListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mpPullToRefreshPinnedSectionListView.setScrollingWhileRefreshingEnabled(true);
            // With title_index set, the title key is passed to the Lua function in the section
            // slot, and a non-numeric result becomes section 0 through getInteger. Without
            // title_index, the first section whose name matches the key, ignoring case, wins.
            if (model.isIndexable()) {
                alphabetBar = new AlphabetBar(mContext, listView, new AlphabetIndexListener() {

                    @Override
                    public void afterPosition(int position) {
                        scrollTo(position);
                    }

                    @Override
                    public int groupPosition(String key) {
                        int result = AlphabetIndexListener.UNKNOW;
                        if (model.title_index != null) {
                            result = getInteger(model.title_index, SectionListWidget.this, key, null);
                        } else {
                            for (int i = 0; i < sectionList.size(); i++) {
                                if (sectionList.get(i).secion.toString().equalsIgnoreCase(key)) {
                                    result = i;
                                    break;
                                }
                            }
                        }
                        return result;
                    }
                });
                root.addView(alphabetBar);
            }

            if (model.row_action != null) {
                listView.setOptionEnable(true);
            }
        }
	}
	
	/**
	 * Applies the flag at once only when listView exists on API 11 or later. Otherwise init
	 * applies the stored flag later.
	 */
	public void _LUA_setSplitMotionEvents(boolean value) {
		model.setSplitMotionEvents(value);
		if (listView != null && Build.VERSION.SDK_INT >= 11) {
			listView.setMotionEventSplittingEnabled(model.isSplitMotionEvents());
		}
	}
	
	/**
	 * Returns the stored split-motion flag.
	 */
	public boolean _LUA_setSplitMotionEvents() {
		return model.isSplitMotionEvents();
	}

    /**
     * Creates the adapter lazily and attaches it to listView the first time it is asked for, then
     * returns the same instance on every later call.
     */
    public SectionedAdapter getExpandableListAdapter() {
        if (expandableListAdapter == null) {
            expandableListAdapter = new SectionedAdapter();
            listView.setAdapter(expandableListAdapter);
        }
        return expandableListAdapter;
    }


	@Override
	public void scrollToIndexByTitle(String key, boolean animated) {
		int result = -1;
		for (int i = 0; i < sectionList.size(); i++) {
			if (sectionList.get(i).secion.toString().equalsIgnoreCase(key)) {
				result = i;
			}
		}

		if (result != -1) {
			final int pos = result;
			CAPManager.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					scrollTo(pos);
				}
			});
		}
	}

	@Override
	public void scrollToPosition(final int position) {
		if (position != -1) {
			CAPManager.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.smoothScrollToPosition(position);
				}
			});
		}
	}

    @Override
    public void setDataProvider(Object data) {
        if(data instanceof Map) {
            Map<?,?> map = (Map<?,?>) data;
            @SuppressWarnings("unchecked")
            Map<String, Map<?,?>> secions = (Map<String, Map<?,?>>)map.get("sections");
            Map<String, ListSectionModel> m = new HashMap<String, SectionListWidget.ListSectionModel>(2);
            if(secions != null) {
                Set<String> keys = secions.keySet();
                for (String key : keys) {
                    ListSectionModel sm = new ListSectionModel(key);
                    Map<?,?> v = secions.get(key);
                    if(v.get("header") != null) {
                        sm.getHeader().putAll((Map<?,?>)v.get("header"));
                    }
                    if(v.get("footer") != null) {
                        sm.getFooter().putAll((Map<?,?>)v.get("footer"));
                    }
                    if(v.get("order") == null) {
                        sm.order = 0;
                    } else {
                        // The order value goes through its string form, so a Lua number 2.0
                        // becomes 2, and a missing order becomes 0.
                        sm.order = (int)Double.parseDouble(v.get("order")+"");
                    }
                    m.put(key, sm);
                }
            }

            List<?> items = new ArrayList();
            if(map.get("items") instanceof List) {
                items = (List<?>) map.get("items");
            }
            for (Object object : items) {
                Map<?, ?> row = (Map<?, ?>) object;
                String group = null;
                // Only a String value of the groupBy field groups a row. A missing or non-string
                // value puts the row into "$default".
                if(model.getGroupBy() instanceof String) {
                    Object groupValue = row.get(model.getGroupBy());
                    group = groupValue instanceof String ? (String) groupValue : null;
                }
                if(!(group instanceof String)) {
                    group = "$default";
                }
                ListSectionModel slm = m.get(group);
                if (slm == null) {
                    slm = new ListSectionModel(group);
                    if(secions != null) {
                        Map<?,?> secModel = secions.get(group);
                        if(secModel != null) {
                            slm.getHeader().putAll((Map<?,?>)secModel.get("header"));
                            slm.getFooter().putAll((Map<?,?>)secModel.get("footer"));
                        }
                    }
                    m.put(group, slm);
                }
                slm.getItems().add(row);
            }

            heights.clear();
            final List<ListSectionModel> sorted = new ArrayList<ListSectionModel>(m.values());
            // Collections.sort is stable, so sections with equal order keep the HashMap's
            // iteration order, which is unspecified.
            Collections.sort(sorted, new Comparator<ListSectionModel>(){
                @Override
                public int compare(ListSectionModel object1, ListSectionModel object2) {
                    if(object1.order < object2.order) {
                        return -1;
                    } else if(object2.order < object1.order) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

            });
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "reset datas");
                    sectionList.clear();
                    sectionList.addAll(sorted);
                    // No adapter yet means this is the first data, so init attaches one. Otherwise
                    // the adapter is refreshed and the pinned header is restored. The heights
                    // cache is cleared again after the swap, so heights computed between the two
                    // clears are dropped.
                    if (listView.getAdapter() == null) {
                        init();
                    } else {
                        getExpandableListAdapter().notifyDataSetChanged();
                        listView.restroeHeaderSection();
                    }
                    heights.clear();
                }
            });
        }
    }

	@Override
	public View innerView() {
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        if (listView != null) {
            listView.setAdapter(null);
        }
        sectionList.clear();
        OSUtils.unref(model.section_header_height);
        OSUtils.unref(model.section_header_data);
        OSUtils.unref(model.section_header_layout);
        OSUtils.unref(model.section_footer_height);
        OSUtils.unref(model.section_footer_data);
        OSUtils.unref(model.section_count);
        OSUtils.unref(model.row_count);
        OSUtils.unref(model.row_data);
        OSUtils.unref(model.row_height);
        OSUtils.unref(model.index_titles);
        OSUtils.unref(model.title_index);
        OSUtils.unref(model.row_action);
        OSUtils.unref(model.row_layout);
        OSUtils.unref(model.row_moveable);
        OSUtils.unref(model.row_onmove);
		CAPManager.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
                if (listView != null) {
                    listView.setAdapter(null);
                }
                sectionList.clear();
                for(ListWidgetCell cell: allCells) {
                    cell.getWidget().onDestroy();
                }
			}
		});
	}

	/**
	 * groupPosition maps an index title to a section index, or UNKNOW (-1) when nothing matches.
	 * afterPosition then scrolls to that section.
	 */
	private interface AlphabetIndexListener {
		static final int UNKNOW = -1;

		int groupPosition(String key);
		void afterPosition(int position);
	}

	/**
	 * One section: its name, the header and footer maps used as data for the header cell, an
	 * integer sort key, and its row maps.
	 */
	static public class ListSectionModel {
		private String secion;
		private Map<Object, Object> header = new HashMap<Object, Object>(2);
		private Map<Object, Object> footer = new HashMap<Object, Object>(2);
		private int order;
		private List<Map<?, ?>> items = new ArrayList<Map<?, ?>>(2);

		public ListSectionModel(String secion) {
			this.secion = secion;
		}

		public Map<Object, Object> getHeader() {
			return header;
		}

		public void setHeader(Map<Object, Object> header) {
			this.header = header;
		}

		public Map<Object, Object> getFooter() {
			return footer;
		}

		public void setFooter(Map<Object, Object> footer) {
			this.footer = footer;
		}

		public List<Map<?, ?>> getItems() {
			return items;
		}

		public void setItems(List<Map<?, ?>> items) {
			this.items = items;
		}

		public String getSecion() {
			return secion;
		}

		public void setSecion(String secion) {
			this.secion = secion;
		}

        public int getOrder(){
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

	}

	/**
	 * Every count and item callback prefers a Lua override (section_count, row_count, row_data)
	 * over sectionList. As a DropListener, it also reports drag-reorders to Lua.
	 */
	public class SectionedAdapter extends SectionedBaseAdapter implements DragSortListView.DropListener {

		@Override
		public Object getItem(int section, int position) {
			Object data = null;
			if(model.row_data != null) {
				Map<?, ?> m = getMap(model.row_data, SectionListWidget.this, section, position);
				data = m;
			} else {
				data = sectionList.get(section).getItems().get(position);
			}
			return data;
		}

		@Override
		public int getSectionCount() {
			if(model.section_count != null) {
				return getInteger(model.section_count, SectionListWidget.this, null, null);
			}
			return sectionList.size();
		}

		@Override
		public int getCountForSection(int section) {
			if(model.row_count != null) {
				return getInteger(model.row_count, SectionListWidget.this, section, null);
			}
			return sectionList.get(section).getItems().size();
		}

		@Override
		public int getOptionContentWidth(int position, int section) {
			int row = getPositionInSectionForPosition(position);
			if (option_width.get(section + "_" + row) != null) {
				return option_width.get(section + "_" + row);
			}
			return 0;
		}

		/**
		 * Fetched from the app sandbox on the first view request and kept after that.
		 */
		public ScreenScale scale;

		@Override
		public View getItemView(int section, int position, View convertView, ViewGroup parent) {
			int width = listView.getWidth();
			if(scale == null) {
				scale = pageSandbox.getAppSandbox().scale;
			}
			float refwidth = scale.getRefLength(width);
			FrameLayout layout;
			if(convertView instanceof FrameLayout) {
				layout = (FrameLayout) convertView;
			} else {
				layout = new FrameLayout(mContext);
			}
			ListWidgetCell view = (ListWidgetCell) layout.getTag();
            Map<?, ?> row_data = (Map<?, ?>) getItem(section, position);
			// Rows whose data does not resolve to a map get a bare placeholder view, and
			// convertView and its cell are left untouched.
			if (row_data == null) {
				return new FrameLayout(mContext);
			}
			Object cellIdentifier = row_data.get("identifier");
			String identifier = null;
			if (cellIdentifier != null && cellIdentifier instanceof String) {
				identifier = (String) cellIdentifier;
			} 
			if (view != null) {
				if (identifier == null) {
					identifier = view.identifier;
				}
				returnReuseCell(view);
			}
			int height_value = 0;
			if(heights.get(section + "_" + position) == null) {
				if (model.row_height != null) {
					height_value = getInteger(model.row_height, SectionListWidget.this, section, position);
					heights.put(section + "_" + position, height_value);
				}
			} else {
				height_value = heights.get(section + "_" + position);
			}
			view = getReuseCell(identifier);
			if(view == null){
				UIModel m = null;
				if (model.row_layout != null && identifier != null) {
					Map<?,?> layout_data = getMap(model.row_layout, SectionListWidget.this, identifier, null);
					if (layout_data != null) {
						m = WidgetFactory.createModel(ModelDataFactory.parse(layout_data));
					}
				}
				// Without a row_layout template, the first row uses the header template and the
				// last row the footer template, but only when the section has more than one row.
				// For example, with 3 rows, position 0 is the header, 1 the body and 2 the footer,
				// while a single-row section always uses the body template.
				if(m == null) {
					int count = getCountForSection(section);
					try {
						if (position == 0 && count > 1 && model.getHeader() != null) {
							identifier = "CellTypeHeader";
							m = (UIModel) model.getHeader().clone();
						} else if (position == count - 1 && count > 1 && model.getFooter() != null) {
							identifier = "CellTypeFooter";
							m = (UIModel) model.getFooter().clone();
						} else {
							identifier = "CellTypeBody";
							if(model.getBody() != null) {
								m = (UIModel) model.getBody().clone();
							}
						}
					} catch (CloneNotSupportedException e) {
					}
					if(height_value == 0 && m != null) {
						height_value = (int) m.getHeight().value;
					}
				}
				if (view == null && m != null) {
					view = createReuseCell(identifier, m);
				}
			}
       		// A pooled cell may still be attached to another recycled FrameLayout, so it is
       		// detached first. Its widget is then bound with layout suspended and measured at the
       		// resolved height.
       		layout.removeAllViews();
            layout.setTag(view);
            if(view != null) {
            	if(view.getParent() != null) {
            		((ViewGroup)view.getParent()).removeView(view);
            	}
                layout.addView(view);
                AbstractUIWidget widget = view.getWidget();
                if (widget != null) {
                    widget.suspendLayout();
                    if (sectionList.size() == 0) {
                        widget.doResetBeforeDataProvider();
                    }
                    widget.setDataProvider(row_data);
                    widget.resumeLayout();
                    widget.setCurrentRect(widget.measureRect(new ESize(refwidth, height_value)));
                    widget.reloadRect();
                } else {
                    System.err.println("widget is null");
                }
            }
            return layout;
		}

		@Override
		public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
			int width = listView.getWidth();
			if(scale == null) {
				scale = pageSandbox.getAppSandbox().scale;
			}
			float refwidth = scale.getRefLength(width);
			if(model.getSectionHeader() == null && model.section_header_layout == null) {
				FrameLayout layout = new FrameLayout(mContext);
				layout.setLayoutParams(new AbsListView.LayoutParams(width, 0));
				return layout;
			}
			FrameLayout layout;
			if(convertView instanceof FrameLayout) {
				layout = (FrameLayout) convertView;
			} else {
				layout = new FrameLayout(mContext);
			}
			ListWidgetCell view = (ListWidgetCell) layout.getTag();
			if (view != null) {
				returnReuseCell(view);
			}
			Map<?, ?> row_data = null;
			if(model.section_header_data != null) {
				row_data = getMap(model.section_header_data, SectionListWidget.this, section, (Object)null);
			} else if (sectionList.size() != 0) {
				row_data = sectionList.get(section).getHeader();
			}
			if (row_data != null && row_data.size() != 0) {
				int height_value = 0;
				if (model.section_header_height != null) {
					height_value = getInteger(model.section_header_height, SectionListWidget.this, section, null);
				}
				Object cellIdentifier = row_data.get("identifier");
				String identifier = "sectionHeader";
				if (cellIdentifier != null) {
					identifier = cellIdentifier.toString();
				} 
				view = getReuseCell(identifier);
				
				if(view == null && model.section_header_layout != null) {
					Map<?,?> layout_data = getMap(model.section_header_layout, SectionListWidget.this, identifier, null);
					if (layout_data != null) {
						UIModel m = WidgetFactory.createModel(ModelDataFactory.parse(layout_data));
        				view = createReuseCell(identifier, m);
					}
				} else if(view == null && model.getSectionHeader() != null) {
					try {
						UIModel m = (UIModel) model.getSectionHeader().clone();
						if(height_value == 0 && m != null) {
							height_value = (int) m.getHeight().value;
						}
        				view = createReuseCell(identifier, m);
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}	
        		layout.removeAllViews();
                layout.setTag(view);
	            if(view != null) {
	            	if(view.getParent() != null) {
	            		((ViewGroup)view.getParent()).removeView(view);
	            	}
	                layout.addView(view);
                    AbstractUIWidget widget = view.getWidget();
                    if (widget != null) {
                        widget.suspendLayout();
                        if (sectionList.size() == 0) {
                            widget.doResetBeforeDataProvider();
                        }
                        widget.setDataProvider(row_data);
                        widget.resumeLayout();
                        ERect rect = widget.measureRect(new ESize(refwidth, height_value));
                        widget.createView();
                        widget.setCurrentRect(rect);
                        widget.reloadRect();
                        // The header row takes the measured rect height, converted to pixels.
                        layout.setLayoutParams(new AbsListView.LayoutParams(width, scale.getActualLength(rect.height)));
                    } else {
                        System.err.println("widget is null");
                    }
	            }
	            return layout;
			} else {
				return new FrameLayout(mContext);
			}
		}

		@Override
		public View getOptionContentView(int position, int section, View convertView) {
			FrameLayout layout;
			if(convertView instanceof FrameLayout) {
				layout = (FrameLayout) convertView;
			} else {
				layout = new FrameLayout(mContext);			
			}
			if(model.row_action == null) {
				return layout;
			}
			int width = listView.getWidth();
			if(scale == null) {
				scale = pageSandbox.getAppSandbox().scale;
			}
			float refwidth = scale.getRefLength(width);
			ListWidgetCell view = (ListWidgetCell) layout.getTag();
			if (view != null) {
				returnReuseCell(view);
			}
			int height_value = 0;
			if (heights.get(section + "_" + position) == null) {
				if (model.row_height != null) {
					height_value = getInteger(model.row_height, SectionListWidget.this, section, position);
					heights.put(section + "_" + position, height_value);
				}
			} else {
				height_value = heights.get(section + "_" + position);
			}
			String identifier = "optionview";
			view = getReuseCell(identifier);
			if (view == null) {
				UIModel m = null;
				if (model.row_action != null) {
					Map<?, ?> layout_data = getMap(model.row_action, SectionListWidget.this, section, position);
					if (layout_data != null) {
						m = WidgetFactory.createModel(ModelDataFactory.parse(layout_data));
					}
				}
				if (view == null && m != null) {
					view = createReuseCell(identifier, m);
				}
			}
			layout.removeAllViews();
			layout.setTag(view);
			if (view != null) {
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				layout.addView(view);
				AbstractUIWidget widget = view.getWidget();
				if (widget != null) {
					widget.suspendLayout();
					if (sectionList.size() == 0) {
						widget.doResetBeforeDataProvider();
					}
					widget.resumeLayout();
					ERect rect = widget.measureRect(new ESize(refwidth, height_value));
					widget.setCurrentRect(rect);
					widget.reloadRect();
					layout.setLayoutParams(new AbsListView.LayoutParams(scale.getActualLength(widget.model.width.value), scale.getActualLength(rect.height)));
					option_width.put(section + "_" + position, scale.getActualLength(widget.model.width.value));
				} else {
					System.err.println("widget is null");
				}
			}
			return layout;
		}

		@Override
		public void drop(int from, int to) {
            int fsection = getSectionForPosition(from);
            int ssection = getSectionForPosition(to);
            int fpostion = getPositionInSectionForPosition(from);
            int spostion = getPositionInSectionForPosition(to);
            if(model.row_onmove != null && model.row_onmove instanceof LuaFunction) {
                LuaFunction func = (LuaFunction) model.row_onmove;
                func.executeWithoutReturnValue(SectionListWidget.this,fsection,fpostion,ssection,spostion);
            }
           notifyDataSetChanged();
            listView.restroeHeaderSection();

		}

		/**
		 * row_moveable may be a constant or a function of (section, row), and only a value
		 * printing as "true" allows a move.
		 */
		public boolean getMoveAble(int section, int positioninsection) {
			return getBoolean(model.row_moveable, SectionListWidget.this, section, positioninsection);
		}

		@Override
		public long getItemId(int section, int position) {
			return section + position;
		}
	}

	@Override
	public void reload(Integer group, Integer row) {
		init();
		heights.clear();
		getExpandableListAdapter().notifyDataSetChanged();
		listView.restroeHeaderSection();
	}

	@Override
	public void _LUA_reload() {
		init();
		heights.clear();
		getExpandableListAdapter().notifyDataSetChanged();
		listView.restroeHeaderSection();
	}


	@Override
	public void scrollTo(int idx, int row, boolean move) {
		int _temp = 0;
		for (int i = 0; i < idx; i++) {
			_temp += getExpandableListAdapter().getCountForSection(i);
		}
		listView.setSelection(_temp + idx + row);
	}

	@Override
	public void scrollTo(int idx, int row) {
		int _temp = 0;
		for (int i = 0; i < idx; i++) {
			_temp += getExpandableListAdapter().getCountForSection(i);
		}
		listView.setSelection(_temp + idx + row);
	}

	@Override
	public void scrollTo(int idx) {
		int _temp = 0;
		for (int i = 0; i < idx; i++) {
			_temp += getExpandableListAdapter().getCountForSection(i);
		}
		listView.setSelection(_temp + idx);
	}

    /**
     * Stays null unless the model is indexable when init runs.
     */
    public AlphabetBar alphabetBar;
	/**
	 * Pixel widths of built option views, keyed "section_row".
	 */
	HashMap<String, Integer> option_width = new HashMap<String, Integer>();

	/**
	 * A vertical strip with one equally weighted TextView per title, 50dp wide and placed at the
	 * window width minus 40dp. A touch picks a title from its vertical position.
	 */
	private class AlphabetBar extends LinearLayout {
		private AlphabetIndexListener listener;

		public AlphabetBar(Context context, PinnedHeaderListView listView, AlphabetIndexListener listener) {
			super(context);
			this.listener = listener;
			initView();
		}

		/**
		 * index_titles, when it resolves to a list, replaces alphabet with each entry's string
		 * form. Each label is tagged with its 1-based index.
		 */
		public void initView() {
			if (model.index_titles != null) {
				List<?> list = getList(model.index_titles, SectionListWidget.this, null, null);
				if (list != null) {
					int size = list.size();
					alphabet = new String[size];
					for (int i = 0; i < size; i++) {
						alphabet[i] = String.valueOf(list.get(i));
					}
				}
			}
			setOrientation(LinearLayout.VERTICAL);
            setLayoutParams(new EOSLayout.LayoutParams(OSUtils.dip2pix(50), EOSLayout.LayoutParams.MATCH_PARENT,getPageSandbox().getGlobalSandbox().deviceService.getAppWindowSize().width - OSUtils.dip2pix(40), 0));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.weight = 1f;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			for (int i = 0, length = alphabet.length; i < length; i++) {
				TextView tv = new TextView(getContext());
				tv.setTextColor(ColorUtils.getColorFromObject(model.getIndexLableTextColor(),Color.argb(150, 150, 150, 150)));
				tv.setTextSize(model.indexLableTextSize);
				tv.setText(alphabet[i]);
				tv.setGravity(Gravity.CENTER);
				tv.setLayoutParams(params);
				tv.setTag(i+1);
				addView(tv);
			}
			this.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int sectionPosition = -1;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setBackgroundColor(Color.argb(30, 100, 200, 100));
						// The strip height is divided by the title count with integer division.
						// For example, a height of 520 with 26 titles gives 20px slots, so y = 105
						// gives index 5, "F".
						int index = (int) (event.getY() / (getHeight() / alphabet.length));
						if (index > alphabet.length - 1) {// 防止越界
							index = alphabet.length - 1;
						} else if (index < 0) {
							index = 0;
						}
						sectionPosition = listener.groupPosition(alphabet[index]);
						if (sectionPosition != -1) {
							listener.afterPosition(sectionPosition);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// Half a slot is added before dividing. With 20px slots, y = 115 gives
						// (115 + 10) / 20 = 6, "G", where a press at the same spot gives 5.
						index = (int) ((event.getY() + getHeight() / alphabet.length / 2) / (getHeight() / alphabet.length));
						if (index > alphabet.length - 1) {// 防止越界
							index = alphabet.length - 1;
						} else if (index < 0) {
							index = 0;
						}
						sectionPosition = listener.groupPosition(alphabet[index]);
						if (sectionPosition != -1) {
							listener.afterPosition(sectionPosition);
						}
						break;
					case MotionEvent.ACTION_UP:
						setBackgroundResource(0);
						break;
					default:
						break;
					}
					// Every touch is consumed, so drags on the strip never reach the list
					// underneath.
					return true;
				}
			});
		}
	}

	/**
	 * Builds the refresh wrapper once, with this widget as its PullInfoBase. A refresh records its
	 * view for closeDragDown and then fires onDragDownAction.
	 */
	public ListView createListView(Context context){

        if(this.mpPullToRefreshPinnedSectionListView == null)
        {
             this.mpPullToRefreshPinnedSectionListView = new PullToRefreshPinnedSectionListView(context,this);
            this.mpPullToRefreshPinnedSectionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                    currentrefreshView = refreshView;
                    onDragDownAction(true);
                }
            });
        }


		return this.mpPullToRefreshPinnedSectionListView.getRefreshableView();
	}


	public PullToRefreshPinnedSectionListView getRefreshView()
	{
		return this.mpPullToRefreshPinnedSectionListView;
	}


	@Override
	public void setLoadingLayout(LoadingLayout view) {
		if (pullView == null) {
			pullView = view;
		}
	}

	public void _LUA_setDragDownLayout(Object data) {

		if(data instanceof Map == false)
		{
			return ;
		}


        this.model.setDragDownLayout(data);
        getPullDragDownView();
	}

	public void _LUA_setDragDownMinMovement(final float heigth) {
        // Stored in reference units, which getDragDownMinMovement converts to pixels. A value of 0
        // turns pull-to-refresh off.
        model.dragDownMinMovement = heigth;

        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(heigth ==0.0f)
                {
                    mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(false);
                }
                else
                {
                    mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
                }

            }
        });

	}


	@Override
	public int getDragDownMinMovement() {
        return pageSandbox.getAppSandbox().scale.getActualLength(this.model.dragDownMinMovement);
	}

	@Override
	public int getPullMaxScoller() {
		return maxScoller;
	}


    ListWidgetCell cell_view;
    @Override
    public void getPullDragDownView() {

        if( this.model.dragDownLayout == null )
        {
            return ;
        }

        if(cell_view == null)
        {
            String identifier = "PullDragDownView_";
            final Map<?,?> cellmodelmap = getMap(model.dragDownLayout, SectionListWidget.this, identifier, null);
            UIModel cellmodel = null;
            if(cellmodelmap != null)
            {
                cellmodel = WidgetFactory.createModel(ModelDataFactory.parse(cellmodelmap));
            }

            cell_view = createReuseCell(identifier,cellmodel);
            final AbstractUIWidget widget = cell_view.getWidget();

            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {

					if(mpPullToRefreshPinnedSectionListView!=null)
					{
						mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
					}
                    if (widget != null) {
                        widget.suspendLayout();
                        if (sectionList.size() == 0) {
                            widget.doResetBeforeDataProvider();
                        }
                        Map<?,?> m = cellmodelmap;
                        widget.setDataProvider(m);
                        widget.resumeLayout();
                        ERect rect = widget.measureRect(new ESize(currentRect.width, currentRect.height));
                        widget.setCurrentRect(rect);
                        maxScoller = pageSandbox.getAppSandbox().scale.getActualLength(rect.getSize().height);
                        widget.reloadRect();
                        if(mpPullToRefreshPinnedSectionListView !=null)
                        {
                            mpPullToRefreshPinnedSectionListView.setPullToRefreshEnabled(true);
                        }
						if(mpPullToRefreshPinnedSectionListView !=null)
						{
							mpPullToRefreshPinnedSectionListView.updateUIForMode();
                        }
                        FrameLayout.LayoutParams params =
                                (FrameLayout.LayoutParams)cell_view.getLayoutParams();
                        params.gravity = Gravity.BOTTOM;
                        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;

                        ViewGroup g = (ViewGroup)cell_view.getParent();
                        if(g != null)
                        {
                            g.removeView(cell_view);
                        }

                        pullView.addView(cell_view,params);


                    }

                }
            });
        }


    }

	public void _LUA_setOnDragDownStateChanged(Object data) {
				this.model.onDragDownStateChanged = data;
	}

	@Override
	public void onDragDownStateChange(final boolean type) {
		if( this.model.onDragDownStateChanged == null )
		{
			return ;
		}

		if(this.model.onDragDownStateChanged instanceof LuaFunction == false)
		{
			return ;
		}

		if(this.isDestory())
		{
			return ;
		}

		final LuaFunction func = (LuaFunction)this.model.onDragDownStateChanged;
		func.executeWithoutReturnValue(SectionListWidget.this, type);
	}

	public void _LUA_setOnDragDownAction(Object data) {
		this.model.onDragDownAction = data;
	}

	@Override
	public void onDragDownAction(final boolean type) {

		new Thread(){
			@Override
			public void run() {
				if( model.onDragDownAction == null )
				{
					return ;
				}

				if(model.onDragDownAction instanceof LuaFunction == false)
				{
					return ;
				}

				if(isDestory())
				{
					return ;
				}

				final LuaFunction func = (LuaFunction)model.onDragDownAction;
				func.executeWithoutReturnValue(SectionListWidget.this, type);
			}
		}.start();

	}

    @Override
    @UIThread
    public void closeDragDown() {
        if( this.currentrefreshView != null )
        {
            this.currentrefreshView.onRefreshComplete();
        }
    }



    boolean isreload;
    /**
     * The first visible item last reported by onScroll, which is reused when scrolling stops.
     */
    int firstVisibleItem;
    /**
     * Page position given by setScrollTabHolder and passed back with every scroll report.
     */
    int mIndex;
    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        if (this.listView == null) {
            return;
        }
        if(onScrollListener == null)
        {
            onScrollListener = new  AbsListView.OnScrollListener(){

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // A scrollState of 0 means idle. The holder is then told the last first
                    // visible item, with the visible and total counts given as 0.
                    if (scrollState == 0 && mScrollTabHolder != null) {
                        mScrollTabHolder.onListViewScroll(view,firstVisibleItem,0,0,mIndex);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    SectionListWidget.this.firstVisibleItem = firstVisibleItem;
                    if (mScrollTabHolder != null) {
                        mScrollTabHolder.onListViewScroll(view,firstVisibleItem,visibleItemCount,totalItemCount,mIndex);
                    }

                }
            };
            this.listView.setOnScrollListener(onScrollListener);
            this.listView.setClipToPadding(false);
            this.listView.setPadding(0,headerHeight , 0, 0);
            this.listView.postInvalidate();
        }
        else {
            this.listView.setSelection(0);
        }
    }

    AbsListView.OnScrollListener onScrollListener;

    @Override
    public void setScrollTabHolder(com.hp.eos.android.widget.ScrollTabHolder scrollTabHolder, int pagePosition) {
        // Stored for the scroll listener that adjustScroll installs, which forwards scroll reports
        // only when a holder is set.
        mScrollTabHolder = scrollTabHolder;
        mIndex = pagePosition;
    }


    com.hp.eos.android.widget.ScrollTabHolder mScrollTabHolder;

    /**
     * As a ScrollTabHolder, this widget only forwards scrolls, so the incoming scroll callbacks do
     * nothing.
     */
    @Override
    public void onListViewScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {}

    @Override
    public void onRecyclerViewScroll(View view, int dx, int dy, int scrollY, int pagePosition) {}

    @Override
    public void onScrollViewScroll(View view, int l, int t, int oldl, int oldt, int pagePosition) {}

    @Override
    public void release() {

	}


    /**
     * The data is not read.
     */
    public void setTopHeader(Object data)
    {

    }

}
