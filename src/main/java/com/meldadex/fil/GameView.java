/*
 * Hands all the board work to the activity's current GameController. A size change sets up its
 * geometry, and each draw paints through it and then invalidates, so frames keep coming. Only
 * ACTION_DOWN touches reach it.
 */
package com.meldadex.fil;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The board, drawn frame after frame by the activity's GameController, which also takes its touches.
 */
public class GameView extends View {

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Read on every call, so a controller newly set on the activity is used at once. The context
	 * must be a TawleActivity.
	 */
	private GameController controller() {
		return ((TawleActivity) getContext()).gameController;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		controller().initSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		controller().drawSelf(canvas);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			controller().checkTouchDown(event.getX(), event.getY());
		}
		// Returning true for every action keeps the gesture coming to this view, though only the
		// down event is acted on.
		return true;
	}
}
