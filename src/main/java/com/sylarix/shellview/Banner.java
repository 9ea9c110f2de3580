package com.sylarix.shellview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The games list's bottom banner. Each change of its size is handed on to the view set with
 * setOnSizeChangedListener, which takes the banner's width, so that the top panel lines up with it.
 */
public class Banner extends ImageView {

	/**
	 * Null until set; then no width is passed on.
	 */
	private View onSizeChangedListener;

	public Banner(Context context) {
		super(context);
	}

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(View view) {
		onSizeChangedListener = view;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The listener view must already have layout params, since its width is written into them.
		if (onSizeChangedListener != null) {
			ViewGroup.LayoutParams params = onSizeChangedListener.getLayoutParams();
			// Only the width follows the banner; the height is left as it was. setLayoutParams
			// makes the new width take effect.
			params.width = w;
			onSizeChangedListener.setLayoutParams(params);
		}
	}
}
