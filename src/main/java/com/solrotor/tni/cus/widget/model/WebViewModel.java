/*
 * Holds a web view widget's settings, which mergeFromModelData fills from ModelData and the
 * getters and setters read and write. It keeps the source and its package, plus flags for form
 * data, plugins, zoom, opacity, system font size and the busy indicator.
 */
package com.solrotor.tni.cus.widget.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class WebViewModel extends UIModel
{
	private static final long serialVersionUID = 1L;
	
	private String src;
	private String srcPackage; 
	
	private boolean disableFormData;
	private boolean enablePlugin;
	private boolean zoomable;
	private boolean showBusy;	
	/**
	 * Starts true, so a model whose data never names opaque stays opaque, while the other flags
	 * start false and both src fields start null.
	 */
	public boolean opaque = true;
	private boolean ignoreSystemFontSize;
	private boolean busyhidden;
	@Override
	public void mergeFromModelData(ModelData modelData)
	{
		// Base UIModel keys are merged before the web view keys below.
		super.mergeFromModelData(modelData);
		
		// Each key is read only when present, so a partial update changes just what it names; for
		// example, data holding only src replaces src and leaves opaque and every flag as they
		// were.
		if(modelData.has("src"))
		{
			src = modelData.getString("src"); 
		}
		if(modelData.has("srcPackage"))
		{
			srcPackage = modelData.getString("srcPackage"); 
		}
		if(modelData.has("zoomable"))
		{
			zoomable = modelData.getBoolean("zoomable", false); 
		}
		if(modelData.has("showBusy"))
		{
			showBusy = modelData.getBoolean("showBusy", true); 
		}
		if(modelData.has("disableFormData"))
		{
			disableFormData = modelData.getBoolean("disableFormData"); 
		}
		if(modelData.has("ignoreSystemFontSize"))
		{
			ignoreSystemFontSize = modelData.getBoolean("ignoreSystemFontSize"); 
		}
		if(modelData.has("enablePlugin"))
		{
			enablePlugin = modelData.getBoolean("enablePlugin"); 
		}
		if(modelData.has("busyhidden"))
		{
			busyhidden = modelData.getBoolean("busyhidden"); 
		}
		if(modelData.has("opaque"))
		{
			opaque = modelData.getBoolean("opaque"); 
		}

	}
	
	public boolean isIgnoreSystemFontSize()
	{
		return ignoreSystemFontSize;
	}

	public void setIgnoreSystemFontSize(boolean ignoreSystemFontSize)
	{
		this.ignoreSystemFontSize = ignoreSystemFontSize;
	}
	
	public boolean isOpaque()
	{
		return opaque;
	}

	public void setOpaque(boolean opaque)
	{
		this.opaque = opaque;
	}

	public String getSrc()
	{
		return src;
	}

	public void setSrc(String src){
		this.src = src;
	}

	public String getSrcPackage()
	{
		return srcPackage;
	}

	public void setSrcPackage(String srcPackage)
	{
		this.srcPackage = srcPackage;
	}

	public boolean isDisableFormData(){
		return disableFormData;
	}

	public void setDisableFormData(boolean disableFormData){
		this.disableFormData = disableFormData;
	}

	public boolean isEnablePlugin()
	{
		return enablePlugin;
	}

	public void setEnablePlugin(boolean enablePlugin)
	{
		this.enablePlugin = enablePlugin;
	}

	public boolean isZoomable()
	{
		return zoomable;
	}

	public void setZoomable(boolean zoomable)
	{
		this.zoomable = zoomable;
	}

	public boolean isBusyhidden() {
		return busyhidden;
	}

	public void setBusyhidden(boolean showBusy) {
		this.busyhidden = showBusy;
	}
	
	
}
