/*
 * Holds the settings of a sectioned list widget, filled from ModelData. mergeFromModelData first
 * lets the superclass merge, then builds nested sub-models from a "template" child through
 * WidgetFactory, then copies drag-down, section, row and index settings from top-level keys. The
 * section and row settings are kept as raw objects in public fields for other code to read. clone
 * gives each copy its own template sub-models, so editing a copy's layout pieces leaves the
 * original alone.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

public class SectionListModel extends UIModel{




	private static final long serialVersionUID = 1L;

	/**
	 * Set only from the template's groupBy key or through the setter.
	 */
	private String groupBy;
	/**
	 * The header, body and footer here and the two section sub-models below are built from
	 * template children by WidgetFactory.createModel, and clone copies each one separately.
	 */
	private UIModel header;
	private UIModel body;
	private UIModel footer;
	private UIModel sectionHeader;
	private UIModel sectionFooter;

	/**
	 * Drag-down settings are read from top-level keys of the model data, not from the template,
	 * and are stored as given.
	 */
	public Object dragDownLayout;
	public float dragDownMinMovement;
	public Object onDragDownStateChanged;
	public Object onDragDownAction;
	
	/**
	 * Section, row and index settings are kept exactly as ModelData.getObject returns them; this
	 * class never checks or converts them.
	 */
	public Object section_header_height;
	public Object section_header_data;
	public Object section_header_layout;
	
	public Object section_footer_height;
	public Object section_footer_data;
	
	public Object section_count;
	public Object row_count;
	public Object row_layout;
	public Object row_data;
	public Object row_action;
	public Object row_height;
	public Object index_titles;
	public Object title_index;
	public Object row_moveable;
	public Object row_onmove;
	public boolean splitMotionEvents = false;
	/**
	 * Size used for index labels unless the model data contains indexLableTextSize.
	 */
	public float indexLableTextSize = 10f;
	public Object indexLableTextColor;
	private boolean indexable;
	
	
	
	/**
	 * A field is written only when its key is present, so keys missing from modelData keep their
	 * earlier values, and a later call with partial data updates only those fields. The superclass
	 * merge must run first so its fields are set before this class adds its own.
	 */
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
		
		// For example, a template with only header and body rebuilds those two sub-models and
		// leaves footer, sectionHeader and sectionFooter as they were before the call.
		if(modelData.has("template")){
			ModelData temp=modelData.getChild("template");
			if(temp.has("groupBy")){
				this.groupBy=temp.getString("groupBy");
			}
			
			if(temp.has("indexable")){
				this.indexable=temp.getBoolean("indexable");
			}
			
			if(temp.has("header")){
				this.header=WidgetFactory.createModel(temp.getChild("header"));
			}
			
			if(temp.has("body")){
				this.body=WidgetFactory.createModel(temp.getChild("body"));
			}
			if(temp.has("footer")){
				this.footer=WidgetFactory.createModel(temp.getChild("footer"));
			}
			
			if(temp.has("sectionHeader")){
				this.sectionHeader=WidgetFactory.createModel(temp.getChild("sectionHeader"));
			}
			
			if(temp.has("sectionFooter")){
				this.sectionFooter=WidgetFactory.createModel(temp.getChild("sectionFooter"));
			}
		}
		
		// The keys from here on are looked up on modelData itself, not on the template child.
		if (modelData.has("dragDownMinMovement")) {
			this.dragDownMinMovement=modelData.getFloat("dragDownMinMovement");
		}
		
		if (modelData.has("onDragDownStateChanged")) {
			this.onDragDownStateChanged=modelData.getObject("onDragDownStateChanged");
		}
		
		if (modelData.has("onDragDownAction")) {
			this.onDragDownAction=modelData.getObject("onDragDownAction");
		}
		
		if (modelData.has("dragDownLayout")) {
			this.dragDownLayout=modelData.getObject("dragDownLayout");
		}
		
		if (modelData.has("splitMotionEvents")) {
			this.splitMotionEvents=modelData.getBoolean("splitMotionEvents");
		}
		
		if (modelData.has("section_header_height")) {
			this.section_header_height=modelData.getObject("section_header_height");
		}
		
		if(modelData.has("section_header_data")){
			this.section_header_data=modelData.getObject("section_header_data");
		}
		
		if(modelData.has("section_header_layout")){
			this.section_header_layout=modelData.getObject("section_header_layout");
		}
		
		
		if(modelData.has("section_footer_height")){
			this.section_footer_height=modelData.getObject("section_footer_height");
		}
		
		if(modelData.has("section_footer_data")){
			this.section_footer_data=modelData.getObject("section_footer_data");
		}
		
		if(modelData.has("section_count")){
			this.section_count=modelData.getObject("section_count");
		}
		
		if(modelData.has("row_count")){
			this.row_count=modelData.getObject("row_count");
		}
		
		if(modelData.has("row_layout")){
			this.row_layout=modelData.getObject("row_layout");
		}
		if(modelData.has("row_data")){
			this.row_data=modelData.getObject("row_data");
		}
		if(modelData.has("row_action")){
			this.row_action=modelData.getObject("row_action");
		}
		
		if(modelData.has("row_height")){
			this.row_height=modelData.getObject("row_height");
		}
		
		if(modelData.has("index_titles")){
			this.index_titles=modelData.getObject("index_titles");
		}
		
		if(modelData.has("title_index")){
			this.title_index=modelData.getObject("title_index");
		}
		
		if(modelData.has("row_moveable")){
			this.row_moveable=modelData.getObject("row_moveable");
		}
		
		if(modelData.has("row_onmove")){
			this.row_onmove=modelData.getObject("row_onmove");
		}
		
		if(modelData.has("indexLableTextColor")){
			this.indexLableTextColor=modelData.getObject("indexLableTextColor");
		}
		
		if(modelData.has("indexLableTextSize")){
			// 10f is passed as the second argument, the same value as the field's initial value.
			this.indexLableTextSize=modelData.getFloat("indexLableTextSize",10f);
		}
		
	}	
	


	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public UIModel getHeader() {
		return header;
	}

	public void setHeader(UIModel header) {
		this.header = header;
	}

	public UIModel getBody() {
		return body;
	}

	public void setBody(UIModel body) {
		this.body = body;
	}

	public UIModel getFooter() {
		return footer;
	}

	public void setFooter(UIModel footer) {
		this.footer = footer;
	}
	
	public UIModel getSectionHeader() {
		return sectionHeader;
	}

	public void setSectionHeader(UIModel sectionHeader) {
		this.sectionHeader = sectionHeader;
	}
	
	public UIModel getSectionFooter() {
		return sectionFooter;
	}

	public void setSectionFooter(UIModel sectionFooter) {
		this.sectionFooter = sectionFooter;
	}

	public Object getDragDownLayout() {
		return dragDownLayout;
	}

	public void setDragDownLayout(Object dragDownLayout) {
		this.dragDownLayout = dragDownLayout;
	}


	public float getDragDownMinMovement() {
		return dragDownMinMovement;
	}

	public void setDragDownMinMovement(float dragDownMinMovement) {
		this.dragDownMinMovement = dragDownMinMovement;
	}

	public Object getOnDragDownStateChanged() {
		return onDragDownStateChanged;
	}

	public void setOnDragDownStateChanged(Object onDragDownStateChanged) {
		this.onDragDownStateChanged = onDragDownStateChanged;
	}

	public Object getOnDragDownAction() {
		return onDragDownAction;
	}

	public void setOnDragDownAction(Object onDragDownAction) {
		this.onDragDownAction = onDragDownAction;
	}
	

	public Object getSection_header_layout() {
		return section_header_layout;
	}

	public void setSection_header_layout(Object section_header_layout) {
		this.section_header_layout = section_header_layout;
	}
	
	public float getIndexLableTextSize() {
		return indexLableTextSize;
	}

	public void setIndexLableTextSize(float indexLableTextSize) {
		this.indexLableTextSize = indexLableTextSize;
	}
	
	public Object getIndexLableTextColor() {
		return indexLableTextColor;
	}

	public void setIndexLableTextColor(Object indexLableTextColor) {
		this.indexLableTextColor = indexLableTextColor;
	}

	/**
	 * Starts from the superclass copy, then gives the copy its own clone of each non-null template
	 * sub-model, so changes to the copy's header, body, footer or section models do not reach the
	 * original; sub-models that are null stay null.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		SectionListModel cloned = (SectionListModel)super.clone();
		if (header != null) {
			cloned.header = (UIModel)header.clone();
		}
		if (body != null) {
			cloned.body = (UIModel)body.clone();
		}
		if (footer != null) {
			cloned.footer = (UIModel)footer.clone();
		}
		if (sectionFooter != null) {
			cloned.sectionFooter = (UIModel)sectionFooter.clone();
		}
		if (sectionHeader != null) {
			cloned.sectionHeader = (UIModel)sectionHeader.clone();
		}
		if (groupBy != null) {
			cloned.groupBy = groupBy.toString();
		}
		cloned.indexable=indexable;
		
		return cloned;
	}

	/**
	 * True only when the template's indexable key or the setter set it; it starts false.
	 */
	public boolean isIndexable() {
		return indexable;
	}

	public void setIndexable(boolean indexable) {
		this.indexable = indexable;
	}

	public boolean isSplitMotionEvents() {
		return splitMotionEvents;
	}

	public void setSplitMotionEvents(boolean splitMotionEvents) {
		this.splitMotionEvents = splitMotionEvents;
	}
}
