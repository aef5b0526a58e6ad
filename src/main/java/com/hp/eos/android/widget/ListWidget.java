/*
 * Shows a Lua-configured, sectioned list in an ExpandableListView, with each section as a group
 * and each item as a child row. Counts, row data and heights come either from Lua values or
 * callbacks stored on the model, resolved per section and row through getInteger, getMap and
 * getList, or from sectionList, which setDataProvider builds. The adapter wraps pooled
 * ListWidgetCell instances in FrameLayouts, binds a row map to each cell's widget and sizes the
 * frame from the measured rect. setDataProvider and the reload and scroll methods use listView and
 * expandableListAdapter, which onCreateView creates. An optional AlphabetBar maps a touch to a
 * title and jumps to the matching group.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.ListModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * listwidget 为基于expandedListview 的自定义布局面板
 * header/row/footer 基于template的可复用性组件
 * 数据源 items 的index采用多级可扩充方式，key 值随意，
 */

@Deprecated
public class ListWidget extends AbstractUIWidget<ListModel> implements ListWidgetDelegate {

	/**
	 * Pool of idle cells keyed by reuse identifier; a cell enters through returnReuseCell when its
	 * frame is rebound and leaves through getReuseCell.
	 */
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
	/**
	 * Every cell ever created, pooled or on screen; nothing removes entries, and onDestroy walks
	 * this list to destroy each cell's widget.
	 */
	private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();

	private BaseExpandableListAdapter expandableListAdapter;

	/**
	 * Default index titles; AlphabetBar replaces this array when model.index_titles resolves to a
	 * list.
	 */
	public String[] alphabet = new String[] { "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * The new cell is registered in allCells but not put in reuseMap; it joins the pool only after
	 * a later bind detaches it from its frame.
	 */
	private ListWidgetCell createReuseCell(String identifier, UIModel m) {
		ListWidgetCell cell = new ListWidgetCell(root.getContext());
		cell.setWillNotDraw(true);
		cell.setAlwaysDrawnWithCacheEnabled(true);
		cell.setClipChildren(true);

		cell.identifier = identifier;
		AbstractUIWidget widget = WidgetFactory.createWidget(m, cell,
				getPageSandbox());
		widget.createView();
		cell.setWidget(widget);
		allCells.add(cell);
		return cell;
	}

	/**
	 * Pops the most recently returned cell (LIFO), or returns null when the pool is empty; a null
	 * identifier is a valid pool key because HashMap accepts null keys.
	 */
	private ListWidgetCell getReuseCell(String identifier) {
		ArrayList<ListWidgetCell> cs = reuseMap.get(identifier);
		if (cs == null) {
			cs = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, cs);
		}
		if (cs.size() > 0) {
			ListWidgetCell cell = cs.remove(cs.size() - 1);
			return cell;
		}
		return null;
	}

	private void returnReuseCell(ListWidgetCell cell) {
		ArrayList<ListWidgetCell> cs = reuseMap.get(cell.identifier);
		if (cs == null) {
			cs = new ArrayList<ListWidgetCell>();
			reuseMap.put(cell.identifier, cs);
		}
		cs.add(cell);
	}

	boolean isreload;

	private EOSLayout root;
	private ExpandableListView listView;


	public ListWidget(ListModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	// group

	public void _LUA_set__section_header_height(Object section_header_height) {
		// Each Lua setter releases the previous reference before storing the new one; the value
		// may be a plain value or a LuaFunction that is called later with the section and row.
		OSUtils.unref(model.section_header_height);
		model.section_header_height = section_header_height;
	}

	public void _LUA_set__section_header_data(Object section_header_data) {
		OSUtils.unref(this.model.section_header_data);
		model.section_header_data = section_header_data;
	}

	public void _LUA_set__section_footer_height(Object section_footer_height) {
		OSUtils.unref(this.model.section_footer_height);
		model.section_footer_height = section_footer_height;
	}

	public void _LUA_set__section_count(Object section_count) {
		OSUtils.unref(this.model.section_count);
		model.section_count = section_count;
	}

	// item
	public void _LUA_set__row_count(Object row_count) {
		OSUtils.unref(this.model.row_count);
		model.row_count = row_count;

	}

	public void _LUA_set__row_data(Object row_data) {
		OSUtils.unref(this.model.row_data);
		model.row_data = row_data;

	}

	public void _LUA_set__row_layout(Object row_layout) {
		OSUtils.unref(this.model.row_layout);
		model.row_layout = row_layout;

	}

	public void _LUA_set__row_height(Object row_height) {
		OSUtils.unref(this.model.row_height);
		model.row_height = row_height;

	}

	/**
	 * Sections built by setDataProvider and sorted by order; the adapter reads it whenever the
	 * matching Lua callback on the model is null.
	 */
	private List<ListSectionModel> sectionList = new ArrayList<ListSectionModel>(
			2);

	public void _LUA_set__index_titles(Object index_titles) {
		OSUtils.unref(this.model.index_titles);
		model.index_titles = index_titles;

	}

	public void _LUA_set__title_index(Object title_index) {
		OSUtils.unref(this.model.title_index);
		model.title_index = title_index;

	}

	/**
	 * A LuaFunction is called with (widget, section, index) and its result is used instead; only a
	 * Double converts, truncated toward zero (3.9 gives 3), and null or any other type gives 0.
	 */
	public int getInteger(Object n, ListWidget list_wiget, Object section,
			Object index) {
		if (n == null) {
			return 0;
		}
		if (n instanceof LuaFunction) {
			n = ((LuaFunction) n).executeWithReturnValue(list_wiget, section,
					index);
		}
		if (n instanceof Double) {
			return ((Double) n).intValue();
		}
		return 0;
	}

	/**
	 * Resolves like getInteger, but only a List result is returned; anything else gives null.
	 */
	public List<?> getList(Object lst, ListWidget list_wiget, Object section,
			Object index) {
		if (lst == null) {
			return null;
		}
		if (lst instanceof LuaFunction) {
			lst = ((LuaFunction) lst).executeWithReturnValue(list_wiget,
					section, index);
		}
		if (lst instanceof List<?>) {
			return (List<?>) lst;
		}
		return null;
	}

	/**
	 * Resolves like getInteger, but only a Map result is returned; anything else gives null.
	 */
	public Map<?, ?> getMap(Object lst, ListWidget list_wiget, Object section,
			Object index) {
		if (lst == null) {
			return null;
		}
		if (lst instanceof LuaFunction) {
			lst = ((LuaFunction) lst).executeWithReturnValue(list_wiget,
					section, index);
		}
		if (lst instanceof Map) {
			return (Map<?, ?>) lst;
		}
		return null;
	}

	/**
	 * One group: header and footer hold data for the section header view, items holds the row maps
	 * in insertion order, and order decides the sort position.
	 */
	public static class ListSectionModel {

		private int order;
		private Map<Object, Object> header = new HashMap<Object, Object>(2);
		private Map<Object, Object> footer = new HashMap<Object, Object>(2);
		private List<Map<?, ?>> items = new ArrayList<Map<?, ?>>(2);
		private String secion;

		public ListSectionModel(String section) {
			secion = section;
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

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

	}

	protected void onCreateView(Context context) {

		root = new EOSLayout(context);
		listView = new ExpandableListView(context);
		// Drops the built-in expand arrow, the cache colour and the dividers, so row templates
		// draw all visuals.
		listView.setGroupIndicator(null);
		listView.setCacheColorHint(0);
		listView.setDivider(null);
		expandableListAdapter = new BaseExpandableListAdapter() {

			public boolean hasStableIds() {
				return false;
			}

			public long getGroupId(int arg0) {
				return arg0;
			}

			// A Lua section_count takes precedence even when it resolves to 0; sectionList is used
			// only when it is unset.
			public int getGroupCount() {
				int ret;
				if (model.section_count != null) {
					ret = (getInteger(model.section_count, ListWidget.this,
							null, null));
				} else {
					ret = sectionList.size();
				}
				return ret;
			}

			public long getChildId(int arg0, int arg1) {
				return arg1;
			}

			// The section index reaches the row_count callback boxed as an Integer; without a
			// callback the row count is the size of that section's item list.
			public int getChildrenCount(int section) {
				int ret;
				if (model.row_count != null) {
					ret = getInteger(model.row_count, ListWidget.this, section,
							null);
				} else {
					ret = sectionList.get(section).getItems().size();
				}
				return ret;
			}

			public Object getGroup(int arg0) {
				return arg0;
			}

			public Object getChild(int arg0, int arg1) {
				return "" + arg0 + arg1;
			}


			public View getGroupView(final int section,
					boolean isExpanded, View view, ViewGroup parent) {
	
				// The pixel width is converted to reference units so templates are measured
				// against the scaled width.
				int width = listView.getWidth();
				float reflength = pageSandbox.getAppSandbox().scale
						.getRefLength(width);

				// 如果模板没有配置则不显示
				UIModel uiModel = model.getSectionHeader();
				// With no header template, a zero-height placeholder is returned so the group row
				// takes no space.
				if (uiModel == null) {
					View child = new View(listView.getContext());
					child.setLayoutParams(new AbsListView.LayoutParams(width, 0));
					return child;
				}

				ListWidgetCell cell;
				FrameLayout child;
				if (view instanceof FrameLayout) {
					child = (FrameLayout) view;
				} else {
					child = new FrameLayout(root.getContext());
				}
				// The tag holds the cell this frame showed last; returning it to the pool first
				// lets getReuseCell below hand the same cell straight back.
				cell = (ListWidgetCell) child.getTag();
				if (cell != null) {
					returnReuseCell(cell);
					cell = null;
				}

				// 获取高度
				int height = 0;
				Map<?, ?> o = null;
				// A Lua section_header_data takes precedence; otherwise the header map of the
				// matching section is used, and o stays null for an index beyond sectionList.
				if (model.section_header_data != null) {
					o = getMap(model.section_header_data, ListWidget.this,
							section, null);
				} else {
					if (section < sectionList.size()) {
						o = sectionList.get(section).getHeader();
					}
				}
				// Height 0 means "take it from the template", but that fallback only runs when a
				// new cell is created; a reused cell is measured with the height found here.
				if (model.section_header_height != null) {
					height = getInteger(model.section_header_height,
							ListWidget.this, section, null);
				}

				// 重用cell
				String reuseIdentifier = "SectionHeader";
				// All section headers share one pool identifier, so any header cell can show any
				// section.
				cell = getReuseCell(reuseIdentifier);
				if (cell == null) {
					if (model.getSectionHeader() != null) {
						try {
							uiModel = (UIModel) model.getSectionHeader().clone();
							// The template is cloned so each cell owns its own model; a failed
							// clone leaves cell null, which is logged below.
							if (height == 0 && uiModel != null) {
								height = (int) (uiModel.getHeight().value);
							}
							cell = createReuseCell(reuseIdentifier, uiModel);
						} catch (CloneNotSupportedException e) {
						}
					}
				}

				// 设置数据
				child.removeAllViews();
				child.setTag(cell);

				if (cell != null) {
					child.addView(cell);
					AbstractUIWidget widget = cell.getWidget();
					if (widget != null) {
						widget.suspendLayout();
						// The widget is reset only when sectionList is empty, that is, when the
						// data comes from Lua callbacks rather than setDataProvider.
						if(sectionList.size()==0){
							widget.doResetBeforeDataProvider();
						}
						// Data is bound with layout suspended, then measured at the reference
						// width and requested height; the frame height is the measured height
						// scaled back to pixels.
						widget.setDataProvider(o);
						widget.resumeLayout();
						ERect rect = widget.measureRect(new ESize(reflength,
								height));
						widget.createView();
						widget.setCurrentRect(rect);
						widget.reloadRect();
						child.setLayoutParams(new AbsListView.LayoutParams(
								width, pageSandbox.getAppSandbox().scale
										.getActualLength(rect.height)));
					} else {
						System.err.println("widget is null");
					}

				} else {
					Log.e(TAG, "cell null.");
				}
				return child;
			}

		
			public View getChildView(int section, int index,
					boolean isLastChild, View view, ViewGroup parent) {
	
				int width = listView.getWidth();
				float reflength = pageSandbox.getAppSandbox().scale
						.getRefLength(width);
				FrameLayout child;

				ListWidgetCell cell;
				if (view instanceof FrameLayout) {
					child = (FrameLayout) view;
				} else {
					child = new FrameLayout(root.getContext());
				}
				cell = (ListWidgetCell) child.getTag();
				if (cell != null) {
					returnReuseCell(cell);
					cell = null;
				}

				// 获取数据
				Map<?, ?> o = null;
				// Row data comes from the row_data callback with (section, index), or from the
				// section's item list at that index.
				if (model.row_data != null) {
					o = getMap(model.row_data, ListWidget.this,
							section, index);
				} else {
					o = sectionList.get(section).getItems().get(index);
				}

				// 计算高度
				int height = 0;
				if (model.row_height != null) {
					height = getInteger(model.row_height, ListWidget.this,
							section, index);
				}

				// The pool key comes from the row map's "identifier" entry; a missing or
				// non-string value gives a null key.
				String reuseIdentifier = "";
				Object identifier = o.get("identifier");
				if (identifier != null && identifier instanceof String) {
					reuseIdentifier = (String) identifier;
				} else {
					reuseIdentifier = null;
				}

				cell = getReuseCell(reuseIdentifier);

				if (cell == null) {
					UIModel uimodel = null; // 通过identifier 动态创建
					// row_layout is called with the identifier in the section argument, and the
					// Lua map it returns is parsed into a template model.
					if (model.row_layout != null && reuseIdentifier != null) {
						Map<?, ?> luaMap = getMap(model.row_layout,
								ListWidget.this, reuseIdentifier, null);

						if (luaMap != null) {
							uimodel = WidgetFactory
									.createModel(ModelDataFactory.parse(luaMap));
						}
					}

					// Fallback templates by position: with 3 rows, index 0 uses the header
					// template, index 2 the footer and index 1 the body; with a single row, the
					// body is used. Header and footer are used only when configured.
					if (uimodel == null) { // 配置header footer body

						int rowCount = getChildrenCount(section);
						try {
							if (index == 0 && rowCount > 1
									&& model.getHeader() != null) {
								reuseIdentifier = "CellTypeHeader";
								uimodel = (UIModel) model.getHeader().clone();
							} else if (index == rowCount - 1 && rowCount > 1
									&& model.getFooter() != null) {
								reuseIdentifier = "CellTypeFooter";
								uimodel = (UIModel) model.getFooter().clone();
							} else {
								reuseIdentifier = "CellTypeBody";
								uimodel = (UIModel) model.getBody().clone();
							}
						} catch (CloneNotSupportedException e) {
						}

						// Without a row_height, the row takes the height declared by its template.
						if (height == 0) {
							height = (int) uimodel.getHeight().value;
						}
						// A second pool lookup under the template identifier, because the first
						// used the row's own identifier, which is often null.
						cell = getReuseCell(reuseIdentifier);
					}
					// A new cell is built only when both lookups found nothing; it is keyed by
					// whichever identifier was finally chosen.
					if (cell == null && uimodel != null) {
						cell = createReuseCell(reuseIdentifier, uimodel);
					}

				}

				child.removeAllViews();
				child.setTag(cell);
				if (cell != null) {
					child.addView(cell);
					AbstractUIWidget widget = cell.getWidget();
					if (widget != null) {
						widget.suspendLayout();
						// As in getGroupView, the widget is reset only for data coming from Lua
						// callbacks; the frame height again follows the measured rect.
						if(sectionList.size()==0){
							widget.doResetBeforeDataProvider();
						}
						widget.setDataProvider(o);
						widget.resumeLayout();
						ERect rect = widget.measureRect(new ESize(reflength,
								height));

						widget.setCurrentRect(rect);
						widget.reloadRect();
						child.setLayoutParams(new AbsListView.LayoutParams(
								width, pageSandbox.getAppSandbox().scale
										.getActualLength(rect.height)));
					} else {
						System.err.println("widget is null");
					}
				} else {
					Log.e(TAG, "cell null.");
				}
				return child;
			}

		
			// Rows are never selectable items of the list view.
			public boolean isChildSelectable(int arg0, int arg1) {
				return false;
			}
		};

      
		listView.setAdapter(expandableListAdapter);
		root.addView(listView);

		// The index bar is added to root after the list, so it is drawn on top of it.
		if (model.isIndexable()) {
			AlphabetBar alpha = new AlphabetBar(context, listView,
					new AlphabetIndexListener() {

						public void afterPosition(int position) {
							listView.setSelectedGroup(position);

						}

						// A title_index callback receives the title in the section argument;
						// otherwise the title is matched case-insensitively against section keys,
						// so "a" finds section "A". With no match the result is -1.
						public int groupPosition(String title) {
							if (model.title_index != null) {
								return getInteger(model.title_index,
										ListWidget.this, title, null);
							}

							for (int section = 0; section < sectionList.size(); section++) {
								Object tag = sectionList.get(section).secion;
								if (tag.toString().equalsIgnoreCase(title)) {
									return section;
								}
							}
							return -1;
						}
					});
			root.addView(alpha);
		}

	}

	public void closeDragDown() {
	}

	
	public void release() {
	}

	private interface AlphabetIndexListener {
		/**
		 * Sentinel returned by groupPosition when no group matches; the touch handler then does
		 * not scroll.
		 */
		int UNKNOW = -1;

		int groupPosition(String title);

		void afterPosition(int position);
	}

	private class AlphabetBar extends LinearLayout {

		private AlphabetIndexListener listener;

		@SuppressWarnings("unchecked")
		public AlphabetBar(Context context, ExpandableListView listView,
				AlphabetIndexListener listener) {
			super(context);
			// Lua-supplied titles replace the outer alphabet array, so the touch handler below
			// slices the bar by their count.
			if (model.index_titles != null) {
				List<String> titles = (List<String>) getList(model.index_titles,
						ListWidget.this, null, null);
				if (titles != null) {
					alphabet = titles.toArray(new String[titles.size()]);
				}
			}

			this.listener = listener;
			this.setOrientation(LinearLayout.VERTICAL);
			EOSLayout.LayoutParams layoutParams = new EOSLayout.LayoutParams(
					OSUtils.dip2pix(50f), -1f,
					getPageSandbox().getGlobalSandbox().deviceService
							.getAppWindowSize().width
							- OSUtils.dip2pix(40f), 0f);

			this.setLayoutParams(layoutParams);

			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 1 on every label makes the titles share the bar's height equally; each tag is
			// its 1-based position.
			layoutParams2.weight = 1f;
			layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;

			TextView textView = null;
			int count = 0;
			for (String s : alphabet) {
				textView = new TextView(context);
				textView.setTextColor(Color.argb(150, 150, 150, 150));
				textView.setTextSize(OSUtils.dip2pix(10f));
				textView.setText(s);
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(layoutParams2);
				textView.setTag(++count);
				this.addView(textView);

			}
			this.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int i = 0;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						AlphabetBar.this.setBackgroundColor(Color.argb(30, 100,
								200, 100));
						// The touch slot is y divided by the integer slot height; with a bar 520
						// px high and 26 titles the slot is 20 px, so y=45 gives 2 ("C"). The
						// result is clamped to the array bounds.
						i = (int) (event.getY() / (AlphabetBar.this.getHeight() / alphabet.length));
						if (i > alphabet.length - 1) {// 防止越界
							i = alphabet.length - 1;
						} else if (i < 0) {
							i = 0;
						}

						int position = listener.groupPosition(alphabet[i]);
						if (position != AlphabetIndexListener.UNKNOW) {
							listener.afterPosition(position);
						}

						break;
					case MotionEvent.ACTION_MOVE:
						// Moves add half a slot before dividing: with 20 px slots, y=45 gives
						// (45+10)/20 = 2, while y=51 gives 61/20 = 3 ("D").
						i = (int) ((event.getY()
								+ AlphabetBar.this.getHeight()
								/ alphabet.length / 2) / (AlphabetBar.this
								.getHeight() / alphabet.length));

						if (i > alphabet.length - 1) {// 防止越界
							i = alphabet.length - 1;
						} else if (i < 0) {
							i = 0;
						}
						position = listener.groupPosition(alphabet[i]);
						if (position != AlphabetIndexListener.UNKNOW) {
							listener.afterPosition(position);
						}

						break;
					case MotionEvent.ACTION_UP:
						// Lifting the finger clears the highlight set on ACTION_DOWN.
						AlphabetBar.this.setBackgroundResource(0);

						break;
					}
					// Returning true consumes ACTION_DOWN, which is needed for the MOVE and UP
					// events of the same gesture to keep arriving.
					return true;
				}
			});

		}
	}

	@Override
	public void scrollToIndexByTitle(String title, boolean animated) {
		// There is no break, so the last section whose key matches the title case-insensitively
		// wins; animated is not used.
		int position = -1;
		for (int section = 0; section < sectionList.size(); section++) {
			Object tag = sectionList.get(section).secion;
			if (tag.toString().equalsIgnoreCase(title)) {
				position = section;
			}
		}

		// The selection is posted to the UI thread, so this can be called from any thread.
		if (position != -1) {
			final int pos = position;
			CAPManager.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.setSelectedGroup(pos);

				}
			});

		}
	}

	@Override
	public void scrollToPosition(final int position) {
		// The position is a flat position in the list, not a section index; -1 does nothing.
		if (position != -1) {
			CAPManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listView.smoothScrollToPosition(position);

				}
			});

		}
	}

	@SuppressWarnings("unchecked")
	public void setDataProvider(Object dataProvider) {
		List<Map<?, ?>> items = null;
		Map<String, ListSectionModel> secionsDto = new HashMap<String, ListSectionModel>(
				2);
		if (dataProvider instanceof Map) {
			Map<?, ?> dataMap = (Map<?, ?>) dataProvider;
			Map<String, ?> sections = (Map<String, ?>) dataMap.get("sections");
			if (sections != null) {
				for (String key : sections.keySet()) {
					ListSectionModel tmp = new ListSectionModel(key);
					Map<?, ?> sectionData = (Map<?, ?>) sections.get(key);

					if (sectionData.get("header") != null) {
						tmp.getHeader().putAll((Map<?, ?>) sectionData.get("header"));
					}
					if (sectionData.get("footer") != null) {
						tmp.getFooter().putAll((Map<?, ?>) sectionData.get("footer"));
					}
					// The order is parsed from the value's string form and truncated, so 2.7 gives
					// 2; a missing order gives 0.
					tmp.setOrder(sectionData.get("order") == null ? 0
							: (int) Double.parseDouble(sectionData.get("order")
									.toString()));
					secionsDto.put(key, tmp);
				}
			}

			 items = new ArrayList<Map<?, ?>>();
			// A missing or non-list "items" leaves an empty list, which yields only the sections
			// declared under "sections".
			if (dataMap.get("items") instanceof List<?>) {
				items = (List<Map<?, ?>>) dataMap.get("items");
			}
			
			for (Map<?, ?> item : items) {
				String key = null;
				// Items are grouped by the string value of the groupBy field; without groupBy, or
				// with a non-string value, they go to "$default".
				if (this.model.getGroupBy() instanceof String) {
					Object groupValue = item.get(this.model.getGroupBy());
					key = groupValue instanceof String ? (String) groupValue : null;
				}
				if (!(key instanceof String)) {
					key = "$default";
				}
				// A section first seen in items gets order 0 and an empty header and footer.
				ListSectionModel section = secionsDto.get(key);
				if (section == null) {
					section = new ListSectionModel(key);
					if (sections != null) {
						Map<?, ?> sectionData = (Map<?, ?>) sections.get(key);
						if (sectionData != null) {
							section.getHeader().putAll(
									(Map<?, ?>) sectionData.get("header"));
							section.getFooter().putAll(
									(Map<?, ?>) sectionData.get("footer"));
						}
					}
					secionsDto.put(key, section);
				}
				section.getItems().add(item);
			}

			sectionList.clear();
			sectionList.addAll(secionsDto.values());
			// Collections.sort is stable, but equal orders keep the iteration order of the HashMap
			// values, which is unspecified.
			Collections.sort(this.sectionList, new Comparator<ListSectionModel>() {

				@Override
				public int compare(ListSectionModel object1,
						ListSectionModel object2) {
					if (object1.order < object2.order) {
						return -1;
					} else if (object2.order < object1.order) {
						return 1;
					}
					return 0;

				}
			});
			
			// Adapter and expansion changes run on the UI thread; groups are expanded because an
			// ExpandableListView shows children only for expanded groups.
			CAPManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(listView.getAdapter()==null){
						listView.setAdapter(expandableListAdapter);
						for(int section = 0;section<sectionList.size();section++){
							listView.expandGroup(section);
						}
					}else{
						// The count here comes from the adapter, so a Lua section_count also
						// decides which groups are expanded.
						for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
							if (!listView.isGroupExpanded(i)) {
								listView.expandGroup(i);
							}
						}
						expandableListAdapter.notifyDataSetChanged();
					}
				
				}
			});
		}
	}

	@Override
	public View innerView() {
		return root;
	}

	/**
	 * Releases every Lua reference held on the model; the cell widgets are destroyed later on the
	 * UI thread.
	 */
	public void onDestroy() {
		super.onDestroy();
		sectionList.clear();
		OSUtils.unref(model.section_header_height);
		OSUtils.unref(model.section_header_data);
		OSUtils.unref(model.section_footer_height);
		OSUtils.unref(model.section_footer_data);
		OSUtils.unref(model.section_count);
		OSUtils.unref(model.row_count);
		OSUtils.unref(model.row_data);
		OSUtils.unref(model.row_height);
		OSUtils.unref(model.index_titles);
		OSUtils.unref(model.title_index);
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ListWidgetCell cell : allCells) {
					cell.getWidget().onDestroy();
				}
			}
		});

	}

	@Override
	public void _LUA_reload() {
		// After the refresh, any group still collapsed is expanded so its rows become visible.
		expandableListAdapter.notifyDataSetChanged();
		for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
			if (!listView.isGroupExpanded(i)) {
				listView.expandGroup(i);
			}
		}
	}

	@Override
	public void reload(Integer section, Integer row) {
		// The section and row are ignored; the whole list is refreshed.
		expandableListAdapter.notifyDataSetChanged();
	}

	@Override
	public void scrollTo(int section, int row, boolean animated) {
		// The animated flag is ignored; passing true expands the target group when it is
		// collapsed, so the child row can be shown.
		listView.setSelectedChild(section, row, true);
	}

	@Override
	public void scrollTo(int section, int row) {
		listView.setSelectedChild(section, row, true);
	}

	@Override
	public void scrollTo(int section) {
		// Selects a group header by section index, with no animation.
		listView.setSelectedGroup(section);
	}
}
