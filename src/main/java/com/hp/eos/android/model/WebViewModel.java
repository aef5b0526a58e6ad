/*
 * Adds web view settings to the base widget model. mergeFromModelData runs the base merge and then
 * copies each present key into its field. opaque starts as true, and the other flags start as
 * false until a merge or setter changes them.
 */
package com.hp.eos.android.model;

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
	private boolean busyhidden;
	public boolean opaque = true;
	private boolean ignoreSystemFontSize;
	
	public void mergeFromModelData(ModelData data)
	{
		super.mergeFromModelData(data);
		if(data.has("src"))
		{
			this.src = data.getString("src");
		}
		if(data.has("srcPackage"))
		{
			this.srcPackage = data.getString("srcPackage");
		}
		// zoomable and showBusy use the two-argument getBoolean, with false and true as their
		// second arguments, while the later flags use the one-argument form.
		if(data.has("zoomable"))
		{
			this.zoomable = data.getBoolean("zoomable",false);
		}
		if(data.has("showBusy"))
		{
			this.showBusy = data.getBoolean("showBusy", true);
		}
		if(data.has("disableFormData"))
		{
			this.disableFormData = data.getBoolean("disableFormData");
		}
		if(data.has("ignoreSystemFontSize"))
		{
			this.ignoreSystemFontSize = data.getBoolean("ignoreSystemFontSize");
		}
		if(data.has("enablePlugin"))
		{
			this.enablePlugin = data.getBoolean("enablePlugin");
		}
		if(data.has("busyhidden"))
		{
			this.busyhidden = data.getBoolean("busyhidden");
		}
		
		// opaque keeps its true default unless the data carries the key.
		if(data.has("opaque"))
		{
			this.opaque = data.getBoolean("opaque");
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
	public void setSrc(String src)
	{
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
	public boolean isDisableFormData()
	{
		return disableFormData;
	}
	public void setDisableFormData(boolean disableFormData)
	{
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
		return this.busyhidden;
	}
	public void setBusyhidden(boolean showBusy) {
		this.busyhidden = showBusy;
	}
	
	
}
