/*
 * Holds the layout, appearance and event-handler properties shared by the widget models, and
 * subclasses add their own properties on top. mergeFromModelData fills these properties from a
 * ModelData, and mergeFromMap first converts a plain map into a ModelData. Each property changes
 * only when its key is present, so repeated merges build on each other. The margin and padding
 * shorthand strings pass through one shared regex into four PNum sides. fillSelfMap and fillMap
 * write a subset of the state back into a map, and destory releases the four touch and change
 * handler objects.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.utils.OSUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class UIModel implements Cloneable,Serializable
{
	private static final long serialVersionUID = 1L;

	public String qName;
	/**
	 * PNum.NULL marks a size, margin or padding as unset; the x/y fallback in mergeFromModelData
	 * and every check in fillSelfMap test for it.
	 */
	public PNum width = PNum.NULL;
	public PNum height = PNum.NULL;
	public String margin;
	public PNum marginLeft =PNum.NULL;
	public PNum marginRight =PNum.NULL;
	public PNum marginTop=PNum.NULL;
	public PNum marginBottom=PNum.NULL;
	public String padding;
	public PNum paddingLeft=PNum.NULL;
	public PNum paddingRight=PNum.NULL;
	public PNum paddingTop=PNum.NULL;
	public PNum paddingBottom=PNum.NULL;
	public Object backgroundColor;
	public Object transform;
	public Object borderColor;
	public PNum borderWidth;
	/**
	 * NaN marks an alpha as unset, and fillSelfMap leaves alpha out of the map while it is NaN.
	 */
	public float backgroundAlpha=Float.NaN;
	public float alpha=Float.NaN;
	public float borderAlpha=Float.NaN;
	public String itemId;
	public boolean touchDisabled;
	/**
	 * Set only when a touchDisabled value was actually read, because a plain false touchDisabled
	 * cannot tell "unset" apart from "enabled".
	 */
	public boolean hasTouchDisabled;
	public String tip;
	public String data;
	public boolean hidden;
	public Object onchange;
	public Object ontouchdown;
	public Object ontouchmove;
	public Object ontouchup;
	public Object backgroundGradient;
	public Object backgroundImage;
	public String backgroundScale;
	
	public float cornerRadius=0;

	public float rotation;
	public float scaleX;
	public float scaleY;
	public float rotationX;
	public float rotationY;
	
	/**
	 * Back-link to the containing ViewModel, assigned when ViewModel.mergeFromModelData builds its
	 * children.
	 */
	public ViewModel parent;
	
	public Object getTransform()
	{
		return transform;
	}
	public void setTransform(Object transform)
	{
		this.transform = transform;
	}
	/**
	 * Accepts one to four whitespace-separated tokens, case-insensitively; each token is a signed
	 * number with an optional fraction and optional %, or "auto". Groups 1, 6, 11 and 16 hold the
	 * first to fourth tokens and are null when that token is absent.
	 */
	public final static Pattern PATTERN_MARGIN_PADDING = Pattern.compile("\\s*((-?\\d+(\\.\\d*)?%?)|(auto))(\\s+((-?\\d+(\\.\\d*)?%?)|(auto)))?(\\s+((-?\\d+(\\.\\d*)?%?)|(auto)))?(\\s+((-?\\d+(\\.\\d*)?%?)|(auto)))?\\s*",Pattern.CASE_INSENSITIVE);
	/**
	 * The top side always comes from group 1; right and bottom are passed along with top, and left
	 * with right, as the second argument of PNum.pnumWithObject. A non-matching string such as
	 * "10px" or "1 2 3 4 5" leaves all four sides unchanged.
	 */
	private void parseMargin(String margin)
	{
		if(StringUtils.isNotEmpty(margin))
		{
			Matcher match = PATTERN_MARGIN_PADDING.matcher(margin);
			if(match.matches())
			{
				marginTop=PNum.pnumWithObject(match.group(1));
				marginRight= PNum.pnumWithObject(match.group(6),marginTop);
				marginBottom=PNum.pnumWithObject(match.group(11),marginTop);
				marginLeft=PNum.pnumWithObject(match.group(16),marginRight);
			}
		}
	}
	private void parsePadding(String padding)
	{
		if(StringUtils.isNotEmpty(padding))
		{
			Matcher match = PATTERN_MARGIN_PADDING.matcher(padding);
			if(match.matches())
			{
				paddingTop=PNum.pnumWithObject(match.group(1));
				paddingRight= PNum.pnumWithObject(match.group(6),paddingTop);
				paddingBottom=PNum.pnumWithObject(match.group(11),paddingTop);
				paddingLeft=PNum.pnumWithObject(match.group(16),paddingRight);
			}
		}
	}
	/**
	 * Shorthand margin and padding are applied before the per-side keys, so
	 * {"margin":"10","marginLeft":"5"} ends with a left margin of 5. The raw shorthand string is
	 * not stored here, so getMargin and getPadding return only values given to their setters.
	 */
	public void mergeFromModelData(ModelData data)
	{
		// The first qName that is set is kept; later merges cannot rename the model.
		if(data.has("qName")&&this.qName==null)
		{
			this.qName = data.getString("qName");
		}
		if (data.has("width")) {
			width=data.getPNum("width");
		}
		if (data.has("height")) {
			height=data.getPNum("height");
		}
		if(data.has("margin"))
		{
			String m = data.getString("margin");
			parseMargin(m);
		}
		if(data.has("padding"))
		{
			String m = data.getString("padding");
			parsePadding(m);
		}
		if(data.has("paddingTop"))
		{
			this.paddingTop = data.getPNum("paddingTop");
		}
		if(data.has("paddingRight"))
		{
			paddingRight = data.getPNum("paddingRight");
		}
		if(data.has("paddingBottom"))
		{
			paddingBottom = data.getPNum("paddingBottom");
		}
		if(data.has("paddingLeft"))
		{
			paddingLeft = data.getPNum("paddingLeft");
		}
		if(data.has("marginTop"))
		{
			marginTop = data.getPNum("marginTop");
		}
		if(data.has("marginRight"))
		{
			marginRight= data.getPNum("marginRight");
		}
		if(data.has("marginBottom"))
		{
			marginBottom = data.getPNum("marginBottom");
		}
		if(data.has("marginLeft"))
		{
			marginLeft = data.getPNum("marginLeft");
		}
		// The x and y keys act only as a fallback: they are used only when no margin key has
		// already given that side a value.
		if(marginTop.isNull()&&data.has("y"))
		{
			marginTop = data.getPNum("y");
		}
		if(marginLeft.isNull()&&data.has("x"))
		{
			marginLeft = data.getPNum("x");
		}
		if(data.has("id"))
		{
			this.itemId = data.getString("id");
		}
		if (data.has("backgroundColor")) {
			backgroundColor = data.getObject("backgroundColor");
		}
		if(data.has("backgroundAlpha"))
		{
			backgroundAlpha = data.getFloat("backgroundAlpha");
		}
		if(data.has("backgroundImage"))
		{
			backgroundImage = data.getObject("backgroundImage");
		}
		if(data.has("backgroundScale"))
		{
			backgroundScale = data.getString("backgroundScale");
		}
		if(data.has("backgroundGradient"))
		{
			backgroundGradient = data.getObject("backgroundGradient");
		}
		if(data.has("alpha"))
		{
			alpha = data.getFloat("alpha");
		}
		// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" mean
		// enabled. A null string leaves both flags untouched.
		if(data.has("touchDisabled"))
		{
			String is=data.getString("touchDisabled");
			if(is!=null)
			{
			hasTouchDisabled=true;
			touchDisabled=Boolean.parseBoolean(is);
			}
		}
		if(data.has("data"))
		{
			this.data = data.getString("data");
		}
		if(data.has("hidden"))
		{
			hidden = data.getBoolean("hidden");
		}
		if(data.has("onchange"))
		{
			onchange = data.getObject("onchange");
		}
		if(data.has("ontouchup"))
		{
			ontouchup = data.getObject("ontouchup");
		}
		if(data.has("ontouchdown"))
		{
			ontouchdown = data.getObject("ontouchdown");
		}
		if(data.has("ontouchmove"))
		{
			ontouchmove = data.getObject("ontouchmove");
		}
		if(data.has("tip"))
		{
			this.tip = data.getString("tip");
		}
		
		if(data.has("borderWidth"))
		{
			this.borderWidth = data.getPNum("borderWidth");
		}
		
		if(data.has("borderAlpha"))
		{
			this.borderAlpha = data.getFloat("borderAlpha");
		}
		
		if (data.has("borderColor")) {
			borderColor = data.getString("borderColor");
		}
		
		if(data.has("cornerRadius"))
		{
			this.cornerRadius = data.getFloat("cornerRadius");
		}
	}
	public float getCornerRadius()
	{
		return cornerRadius;
	}
	public void setCornerRadius(float cornerRadius)
	{
		this.cornerRadius = cornerRadius;
	}
	
	public PNum getBorderWidth()
	{
		return borderWidth;
	}
	public void setBorderWidth(PNum borderWidth)
	{
		this.borderWidth = borderWidth;
	}
	public float getBorderAlpha()
	{
		return borderAlpha;
	}
	public void setBorderAlpha(float borderAlpha)
	{
		this.borderAlpha = borderAlpha;
	}
	public Object getBorderColor()
	{
		return borderColor;
	}
	public void setBorderColor(Object borderColor)
	{
		this.borderColor = borderColor;
	}
	/**
	 * Converts the map with ModelDataFactory.parse and then follows the same merge rules as
	 * mergeFromModelData.
	 */
	public void mergeFromMap(Map<String, ?> map)
	{
		ModelData data=ModelDataFactory.parse(map);
		this.mergeFromModelData(data);
	}
	/**
	 * Writes only the values that are set. The sizes and sides go in as PNum strings, alpha as a
	 * Float, and hidden only when it is true. The margin and padding shorthands, the background,
	 * border and handler fields and qName are not written here.
	 */
	public void fillSelfMap(Map<String,Object> map)
	{
		if(itemId!=null)
		{
			map.put("id",itemId);
		}

		if (marginLeft.isNotNull())
		{
			map.put("marginLeft",marginLeft.toString());
		}
		if (marginRight.isNotNull())
		{
			map.put("marginRight",marginRight.toString());
		}
		if (marginTop.isNotNull())
		{
			map.put("marginTop",marginTop.toString());
		}
		if (marginBottom.isNotNull())
		{
			map.put("marginBottom",marginBottom.toString());
		}
		if (paddingLeft.isNotNull())
		{
			map.put("paddingLeft",paddingLeft.toString());
		}
		if (paddingRight.isNotNull())
		{
			map.put("paddingRight",paddingRight.toString());
		}
		if (paddingBottom.isNotNull())
		{
			map.put("paddingBottom",paddingBottom.toString());
		}
		if (paddingTop.isNotNull())
		{
			map.put("paddingTop",paddingTop.toString());
		}

		if (width.isNotNull()) {
			map.put("width", width.toString());
		}
		if (height.isNotNull())
		{
			map.put("height",height.toString());
		}
		if(!Float.isNaN(alpha))
		{
			map.put("alpha", alpha);
		}
		if(data!=null)
		{
			map.put("data", data);
		}
		if(hidden)
		{
			map.put("hidden", true);
		}
	}
	/**
	 * Runs after fillSelfMap and always adds qName, even when it is null, plus the runtime class
	 * name of the concrete subclass.
	 */
	public void fillMap(Map<String,Object> map)
	{
		
		this.fillSelfMap(map);
		
		map.put("qName", qName);
		
		map.put("class", this.getClass().getName());
	}
	public Object getOnchange()
	{
		return onchange;
	}
	public void setOnchange(Object onchange)
	{
		this.onchange = onchange;
	}
	public String getPadding()
	{
		return padding;
	}
	/**
	 * Stores the raw string and reparses it into the four padding sides; an invalid string is
	 * still stored, but the sides keep their old values.
	 */
	public void setPadding(String padding)
	{
		this.padding = padding;
		this.parsePadding(padding);
	}
	public PNum getWidth()
	{
		return width;
	}
	public void setWidth(PNum width)
	{
		this.width = width;
	}
	public PNum getHeight()
	{
		return height;
	}
	public void setHeight(PNum height)
	{
		this.height = height;
	}
	public String getMargin()
	{
		return margin;
	}
	/**
	 * Same as setPadding: stores the string and reparses it into the margin sides, which stay
	 * unchanged if the string does not match.
	 */
	public void setMargin(String margin)
	{
		this.margin = margin;
		this.parseMargin(margin);
	}
	public Object getBackgroundColor()
	{
		return backgroundColor;
	}
	public void setBackgroundColor(Object backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}
	public float getBackgroundAlpha()
	{
		return backgroundAlpha;
	}
	public void setBackgroundAlpha(float backgroundAlpha)
	{
		this.backgroundAlpha = backgroundAlpha;
	}
	public String getItemId()
	{
		return itemId;
	}
	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}
	public float getAlpha()
	{
		return alpha;
	}
	public void setAlpha(float alpha)
	{
		this.alpha = alpha;
	}
	public boolean isTouchDisabled()
	{
		return touchDisabled;
	}
	public void setTouchDisabled(boolean touchDisabled)
	{
		this.touchDisabled = touchDisabled;
	}
	public boolean isHasTouchDisabled()
	{
		return hasTouchDisabled;
	}
	public void setHasTouchDisabled(boolean hasTouchDisabled)
	{
		this.hasTouchDisabled = hasTouchDisabled;
	}
	public String getData()
	{
		return data;
	}
	public void setData(String data)
	{
		this.data = data;
	}
	public PNum getMarginLeft()
	{
		return marginLeft;
	}
	public void setMarginLeft(PNum marginLeft)
	{
		this.marginLeft = marginLeft;
	}
	public PNum getMarginRight()
	{
		return marginRight;
	}
	public void setMarginRight(PNum marginRight)
	{
		this.marginRight = marginRight;
	}
	public PNum getMarginTop()
	{
		return marginTop;
	}
	public void setMarginTop(PNum marginTop)
	{
		this.marginTop = marginTop;
	}
	public PNum getMarginBottom()
	{
		return marginBottom;
	}
	public void setMarginBottom(PNum marginBottom)
	{
		this.marginBottom = marginBottom;
	}
	public PNum getPaddingLeft()
	{
		return paddingLeft;
	}
	public void setPaddingLeft(PNum paddingLeft)
	{
		this.paddingLeft = paddingLeft;
	}
	public PNum getPaddingRight()
	{
		return paddingRight;
	}
	public void setPaddingRight(PNum paddingRight)
	{
		this.paddingRight = paddingRight;
	}
	public PNum getPaddingTop()
	{
		return paddingTop;
	}
	public void setPaddingTop(PNum paddingTop)
	{
		this.paddingTop = paddingTop;
	}
	public PNum getPaddingBottom()
	{
		return paddingBottom;
	}
	public void setPaddingBottom(PNum paddingBottom)
	{
		this.paddingBottom = paddingBottom;
	}
	public boolean isHidden()
	{
		return hidden;
	}
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	
	public void setBackgroundGradient(Object backgroundGradient)
	{
		this.backgroundGradient = backgroundGradient;
	}
	public Object getBackgroundGradient()
	{
		return backgroundGradient;
	}
	
	public Object getBackgroundImage()
	{
		return backgroundImage;
	}
	public void setBackgroundImage(Object backgroundImage)
	{
		this.backgroundImage = backgroundImage;
	}
	public String getBackgroundScale()
	{
		return backgroundScale;
	}
	public void setBackgroundScale(String backgroundScale)
	{
		this.backgroundScale = backgroundScale;
	}
	/**
	 * Object.clone copies the fields shallowly, so the clone shares parent, the handler objects
	 * and the other reference-typed values with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Releases only the four handler objects through OSUtils.unref, and the fields keep their
	 * references afterwards.
	 */
	public void destory()
	{
		OSUtils.unref(onchange);
		OSUtils.unref(ontouchdown);
		OSUtils.unref(ontouchmove);
		OSUtils.unref(ontouchup);
	}
}
