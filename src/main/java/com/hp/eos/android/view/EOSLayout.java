/*
 * FrameLayout that can clip its four corners to round arcs and, in debug mode, draws a blue
 * outline. setCornerRadius stores one radius for both axes. When that radius is nonzero,
 * dispatchDraw builds a path covering the regions outside the four corner arcs and removes them
 * from the clip before the children draw, so child content is cut off at the corners. The nested
 * LayoutParams places a child by size and left/top margins only.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.hp.eos.android.conf.SystemConfig;

public class EOSLayout extends FrameLayout implements BorderInterFace{

	Paint mPaint ;
	private int width = 5;
	private int color = Color.BLUE;

	public EOSLayout(Context context) {
		super(context);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLUE);
		mPaint.setStrokeWidth(width);
		mPaint.setStyle(Style.STROKE);
		mPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		mPath = new Path();
	}

	public EOSLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPath = new Path();

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLUE);
		mPaint.setStrokeWidth(width);
		mPaint.setStyle(Style.STROKE);
	}

	private int roundWidth = 0 ;
	private int roundHeight= 0 ;
	private Path mPath;
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		// Clipping has to happen before super.dispatchDraw, because a clip set afterwards would
		// not affect children that were already drawn.
		if(roundWidth != 0){
			drawRadius(canvas , mPath);
		}
		
		super.dispatchDraw(canvas);
		if (SystemConfig.isDebug == true) {
			canvas.drawRect(1, 1, this.getWidth() - 1, this.getHeight() - 1, mPaint);
		}
	}

	@Override
	public void setCornerRadius(int round) {
		this.roundWidth  = round;
		this.roundHeight = round;
	}
	
	/**
	 * Each corner is one subpath: the square corner point, then an arc back to the start. For
	 * radius 10 at the top left, it runs from (0,10) to (0,0) to (10,0), then arcs in the oval
	 * 0,0–20,20 from -90° sweeping -90° to (0,10), enclosing the sliver between the corner and the
	 * curve.
	 */
	private void drawRadius(Canvas canvas ,Path mPath){
		mPath.reset();
		
		//左上角
		mPath.moveTo(0, roundHeight);//此点为多边形的起点
		mPath.lineTo(0, 0);
		mPath.lineTo(roundWidth, 0);
		mPath.arcTo(new RectF(0, 0, roundWidth*2, roundHeight*2), -90, -90);
		
		// 右上角
		mPath.moveTo(getWidth(), roundHeight);//此点为多边形的起点
		mPath.lineTo(getWidth(), 0);
		mPath.lineTo(getWidth()-roundWidth, 0);
		mPath.arcTo(new RectF(getWidth()-roundWidth*2, 0, getWidth(), roundHeight*2+0), -90, 90);
		
		// 右下角
		mPath.moveTo(getWidth()-roundWidth, getHeight());//此点为多边形的起点
		mPath.lineTo(getWidth(), getHeight());
		mPath.lineTo(getWidth(), getHeight()-roundHeight);
		mPath.arcTo(new RectF(getWidth()-roundWidth*2, getHeight()-roundHeight*2, getWidth(), getHeight()), 0, 90);
		
		// 左下角
		mPath.moveTo(0, getHeight()-roundHeight);//此点为多边形的起点
		mPath.lineTo(0, getHeight());
		mPath.lineTo(roundWidth, getHeight());
		mPath.arcTo(new RectF(0, getHeight()-roundHeight*2, roundWidth*2+0, getHeight()), 90, 90);
		mPath.close();
		
		// DIFFERENCE removes the corner slivers from the clip, so nothing drawn afterwards in this
		// pass appears there.
		canvas.clipPath(mPath, Op.DIFFERENCE);
	}

	/**
	 * Layout parameters with a fixed size and left/top margins.
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams {
        
		/**
		 * Float sizes and margins are truncated toward zero when cast, so 10.9 becomes 10.
		 * NO_GRAVITY keeps FrameLayout from moving the child away from its margins.
		 */
		public LayoutParams(float width, float height, float leftMargin, float topMargin) {
			super((int)width, (int)height);
			this.gravity = Gravity.NO_GRAVITY;
			setMargins((int)leftMargin, (int)topMargin, 0, 0);
		}
	}
}
