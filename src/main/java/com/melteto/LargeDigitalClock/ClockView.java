/*
 * A custom view that paints four NeonView parts, supplied through setViews, onto its own canvas.
 * It draws them in the order date, hours and minutes, seconds, AM/PM, and skips any part that
 * reports itself invisible.
 */
package com.melteto.LargeDigitalClock;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ClockView extends View {
	private static final boolean DBG = BuildConfig.DEBUG & false;
	private static final String TAG = "ClockView";

	public ClockView(Context context) {
		super(context);
		initView();
	}

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	NeonView hrMinView;
	NeonView secondView;
	NeonView AMPMView;
	NeonView dateView;

	/**
	 * Must be called before the first onDraw, because all four fields are used there without a
	 * null check.
	 */
	void setViews(NeonView hrmin, NeonView second, NeonView ampm, NeonView date) {
		hrMinView = hrmin;
		secondView = second;
		AMPMView = ampm;
		dateView = date;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Parts drawn later paint over earlier ones wherever they overlap.
		if (dateView.isVisible()) dateView.draw(canvas);
		if (hrMinView.isVisible()) hrMinView.draw(canvas);
		if (secondView.isVisible()) secondView.draw(canvas);
		if (AMPMView.isVisible()) AMPMView.draw(canvas);
	}
}
