/*
 * Adds video playback settings to the base widget model. mergeFromModelData runs the base merge
 * first, stores the handler objects and source, then turns the scaling-mode, control-style,
 * repeat-mode and source-type names into numeric string codes held in the *Name fields.
 * getScalingMode and getControlStyle turn those codes back into names.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class VideoModel extends UIModel {
	private static final long serialVersionUID = 1L;
	/**
	 * These defaults hold until a merge supplies the matching key; source type starts at "1", the
	 * same code parseSourceType gives "Streaming".
	 */
	public String scalingModeName = "0";
	public String controlStyleName = "0";
	public String repeatModeName = "0";
	public String sourceTypeName = "1";
	public Object onplaybackstate;
	public Object onpreparedtoplay;
	public Object onplaybackfinish;
	public String src;
	public Object onloadstate;
	public float currentPlaybackTime;
	public float currentPlaybackRate;
	
	public void mergeFromModelData(ModelData data)
	{
		super.mergeFromModelData(data);
		if(data.has("onloadstate"))
		{
			this.onloadstate = data.getObject("onloadstate");
		}
		if(data.has("onplaybackstate"))
		{
			this.onplaybackstate = data.getObject("onplaybackstate");
		}
		if(data.has("onpreparedtoplay"))
		{
			this.onpreparedtoplay = data.getObject("onpreparedtoplay");
		}
		if(data.has("onplaybackfinish"))
		{
			this.onplaybackfinish = data.getObject("onplaybackfinish");
		}
		if(data.has("scalingMode"))
		{
			parseScalingMode(data.getObject("scalingMode"));
		}
		if(data.has("controlStyle"))
		{
			parseControlStyle(data.getObject("controlStyle"));
		}
		if(data.has("repeatMode"))
		{
			parseRepeatMode(data.getObject("repeatMode"));
		}
		if(data.has("sourceType"))
		{
			parseSourceType(data.getObject("sourceType"));
		}
		if(data.has("src"))
		{
			this.src = data.getString("src");
		}
		if(data.has("currentPlaybackTime"))
		{
			// Both playback values fall back to 0 through the two-argument getFloat.
			this.currentPlaybackTime = data.getFloat("currentPlaybackTime", 0);
		}
		if(data.has("currentPlaybackRate"))
		{
			this.currentPlaybackRate = data.getFloat("currentPlaybackRate", 0);
		}
		// Runs after the base merge, so a black background is applied only when neither this data
		// nor an earlier merge set a color.
		if (this.backgroundColor == null) {
			backgroundColor = "#000000";
		}
	}
	
	/**
	 * Matching is exact and case-sensitive, and obj + "" turns null into "null". So "aspectfit" or
	 * a null value both give code "0".
	 */
	public void parseScalingMode(Object obj)
	{
		String scalingmode = obj + "";
		if ("AspectFit".equals(scalingmode))
		{
			scalingModeName = "3";

		} else if ("AspectFill".equals(scalingmode))
		{
			scalingModeName = "2";

		} else if ("Fill".equals(scalingmode))
		{
			scalingModeName = "1";

		} else {
			scalingModeName = "0";
		}
	}
	/**
	 * Code "0", the default and the value for every unknown name, comes back as null rather than
	 * as a name.
	 */
	public String getScalingMode() {
		if ("3".equals(scalingModeName))
		{
			return "AspectFit";
			
		}else if ("2".equals(scalingModeName))
		{
			return "AspectFill";
			
		}else if ("1".equals(scalingModeName))
		{
			return "Fill";
		}else
		{
			return null;
		}
	}

	/**
	 * Uses the same exact-match rule as parseScalingMode: "Embedded" gives "2", "Fullscreen" gives
	 * "3", "Default" gives "1", and anything else gives "0".
	 */
	public void parseControlStyle(Object obj)
	{
		
		String controlstyle =obj+"";
		if ("Embedded".equals(controlstyle)) {
			controlStyleName = "2";

		} else if ("Fullscreen".equals(controlstyle)) {
			controlStyleName = "3";

		} else if ("Default".equals(controlstyle)) {
			controlStyleName = "1";

		} else {
			controlStyleName = "0";
		}
	}
	
	public String getControlStyle() {
		
		if ("2".equals(controlStyleName)) {
			return "Embedded";
			
		}else if ("3".equals(controlStyleName)) {
			return "Fullscreen";
			
		}else if ("1".equals(controlStyleName)) {
			return "Default";
			
		} else
		{
			return null;
		}
	}
	/**
	 * Only the exact name "One" gives "1"; any other value resets the code to "0".
	 */
	public void parseRepeatMode(Object obj) {
		String repeatmode = obj +"";
		if ("One".equals(repeatmode)) {
			repeatModeName = "1";

		} else {
			repeatModeName = "0";
		}
	}

	/**
	 * Any value other than "Streaming", null included, sets code "0" and so replaces the "1"
	 * default.
	 */
	public void parseSourceType(Object obj)
	{
		String st = obj +"";
		if ("Streaming".equals(st))
		{
			sourceTypeName = "1";

		} else {
			sourceTypeName = "0";
		}
	}
	public float getCurrentPlaybackTime()
	{
		return currentPlaybackTime;
	}
	public void setCurrentPlaybackTime(float currentPlaybackTime)
	{
		this.currentPlaybackTime = currentPlaybackTime;
	}
}
