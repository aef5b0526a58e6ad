/*
 * Holds a toolbar's items, each a button, a fixed-width space or a flexible space.
 * mergeFromModelData builds a new item list from the "subitems" entries, and updateItemModel
 * decides each item's kind from its qName. clone copies the list and every item in it.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ToolBarModel extends UIModel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Replaced as a whole by each call to mergeFromModelData.
	 */
	private List<ToolBarItemModel> subitems;
	
	public static class ToolBarItemModel implements Cloneable, Serializable{
		
		private static final long serialVersionUID = 1L;
		
		ToolBarItemMType type;
		String label;
		String onclick;
		String image;
		PNum width;
		boolean done;
		boolean border;
		
		public ToolBarItemMType getType() {
			return type;
		}
		public void setType(ToolBarItemMType type) {
			this.type = type;
		}
		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public String getImage() {
			return image;
		}
		public void setImage(String image) {
			this.image = image;
		}
		public String getOnclick() {
			return onclick;
		}
		public void setOnclick(String onclick) {
			this.onclick = onclick;
		}
		public PNum getWidth() {
			return width;
		}
		public void setWidth(PNum width) {
			this.width = width;
		}
		public boolean isDone() {
			return done;
		}
		public void setDone(boolean done) {
			this.done = done;
		}
		public boolean isBorder() {
			return border;
		}
		public void setBorder(boolean border) {
			this.border = border;
		}
		
		/**
		 * Object.clone copies the fields one by one, so the copy shares the width PNum with the
		 * original.
		 */
		public Object clone()throws CloneNotSupportedException  {
			return super.clone();
		}
		
	}
	
	public static enum ToolBarItemMType {
		ToolBarItemMTypeButton,
		ToolBarItemMTypeSpaceFill,
		ToolBarItemMTypeSpaceFix
	}
	
	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
		// A new list replaces the old one on each call, so items from earlier merges are dropped,
		// not merged.
		subitems = new ArrayList<ToolBarItemModel>();
		for (ModelData subitemModelData : modelData.each("subitems")) {
			ToolBarItemModel subitemModel = new ToolBarItemModel();
			updateItemModel(subitemModel, subitemModelData);
			subitems.add(subitemModel);
		}
	}
	
	/**
	 * Fills m from one subitem's data. If qName is null, m is left untouched with no type, and
	 * mergeFromModelData still adds that item to the list.
	 */
	public static void updateItemModel(ToolBarItemModel m, ModelData modelData) {
		String qName = modelData.getString("qName");
		if (qName == null) {
			return;
		}
		// A "space" that has a width becomes a fixed space of that width; one without a width
		// becomes a flexible fill. Any other qName makes a button, which reads label, image,
		// onclick, done and border.
		if (qName.equals("space")) {
			Object wo = modelData.getObject("width");
			if (wo != null) {
				m.setType(ToolBarItemMType.ToolBarItemMTypeSpaceFix);
				m.setWidth(PNum.pnumWithObject(wo));
			} else {
				m.setType(ToolBarItemMType.ToolBarItemMTypeSpaceFill);
			}
		} else {
			m.setType(ToolBarItemMType.ToolBarItemMTypeButton);
			m.setLabel(modelData.getString("label"));
			m.setImage(modelData.getString("image"));
			m.setOnclick(modelData.getString("onclick"));
			m.setDone(modelData.getBoolean("done"));
			m.setBorder(modelData.getBoolean("border"));
		}
	}
	
	@Override
	public Object clone()throws CloneNotSupportedException  {
		// Each item is cloned into a new list, so the copy can change its list or its items'
		// fields without touching the original.
		ToolBarModel cloned = (ToolBarModel)super.clone();
		List<ToolBarItemModel> cloned_subitems = new ArrayList<ToolBarItemModel>();
		for (ToolBarItemModel subitem : subitems) {
			cloned_subitems.add((ToolBarItemModel)subitem.clone());
		}
		cloned.subitems = cloned_subitems;
		return cloned;
	}

	public List<ToolBarItemModel> getSubitems() {
		return subitems;
	}

	public void setSubitems(List<ToolBarItemModel> subitems) {
		this.subitems = subitems;
	}
	
	
	
}
