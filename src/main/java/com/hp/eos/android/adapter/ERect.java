/*
 * Mutable rectangle in float coordinates, held as origin (x, y) plus width and height; setSize,
 * setRect and offset change this instance, while union, offsetCopy and scale return new rectangles
 * and leave it untouched.
 */
package com.hp.eos.android.adapter;

public final class ERect implements Cloneable {
	

	public float x;
	public float y;

	public float width;
	public float height;

	public ERect() {
	}
	
	public ERect(float x, float y, float width, float height) {
		super();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public ERect(ERect old) {
		super();
		this.x = old.x;
		this.y = old.y;
		this.width = old.width;
		this.height = old.height;
	}
	
	public ESize getSize() {
		return new ESize(width, height);
	}
	public void setSize(ESize size) {
		this.width = size.width;
		this.height = size.height;
	}

	public void setRect(ERect source) {
		this.x = source.x;
		this.y = source.y;
		this.width = source.width;
		this.height = source.height;
	}
	
	/**
	 * Returns the smallest rectangle covering both, even across a gap: {0,0,10,10} with
	 * {5,5,10,10} gives x1=0, x2=15, y1=0, y2=15, so {0,0,15,15}.
	 */
	public ERect union(ERect r) {
		float x1 = Math.min(r.x, x);
		float x2 = Math.max(r.x + r.width, x + width);
		float y1 = Math.min(r.y, y);
		float y2 = Math.max(r.y + r.height, y + height);
		return new ERect(x1, y1, x2 - x1, y2 - y1);
	}

	@Override
	public String toString() {
		return String.format("{%1.3f,%1.3f,%1.3f,%1.3f}", x, y, width, height);
	}

	public void offset(float dx, float dy) {
		this.x += dx;
		this.y += dy;
	}
	
	public ERect offsetCopy(float dx, float dy) {
		return new ERect(x + dx, y + dy, width, height);
	}
	
	/**
	 * The origin is scaled too, so scaling is about (0,0): {1,2,3,4} by (2,2) becomes {2,4,6,8}.
	 */
	public ERect scale(float sx, float sy) {
		return new ERect(x * sx, y * sy, width * sx, height * sy);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o instanceof ERect) {
			ERect r = (ERect)o;
			// Compares all four floats exactly, with no tolerance.
			return !(x != r.x 
					|| y != r.y
					|| width != r.width 
					|| height != r.height); 
		} else
			return false;
	}
	
	@Override public int hashCode() {
		return (int)(x * y * width * height);
	}
}
