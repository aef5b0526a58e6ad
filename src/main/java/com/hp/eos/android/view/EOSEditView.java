/*
 * Edit text field that outlines itself with a blue stroke 5 pixels wide when SystemConfig.isDebug
 * is true. Both constructors build the same stroke paint. The outline is drawn after the view's
 * own content, so it sits on top.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.EditText;

import com.hp.eos.android.conf.SystemConfig;

/**
 * EOS输入框，调试模式下绘制边框
 */
public class EOSEditView extends EditText {
	Paint paint;
	private int width = 5;
	private int color = Color.BLUE;

	public EOSEditView(Context context) {
		super(context);

		paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(width);
		paint.setStyle(Style.STROKE);
	}

	public EOSEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(width);
		paint.setStyle(Style.STROKE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (SystemConfig.isDebug == true) {
			// The rectangle is inset by 1 pixel on each side from the view bounds.
			canvas.drawRect(1, 1, this.getWidth() - 1, this.getHeight() - 1, paint);
		}
	}

}
