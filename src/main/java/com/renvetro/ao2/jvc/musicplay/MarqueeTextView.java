/*
 * A TextView whose marquee scrolls one pass when asked and reports when that pass ends.
 * restartScrolling sets the enable flag and a repeat limit of 1. After each draw, onDraw reads the
 * TextView's private marquee status by reflection. Once that status is stopped while the flag is
 * still set, it stops scrolling and calls the listener.
 */
package com.renvetro.ao2.jvc.musicplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class MarqueeTextView extends TextView {
	
	public interface ScrollingCompletedListener {
		void onScrollingCompleted( final MarqueeTextView textview );
	}

	/**
	 * getScrollingStatus treats this value as stopped and any other status byte as running.
	 */
	private static final byte MARQUEE_STOPPED = 0;
	// Scrolling enable status
	private boolean mScrollingEnable = false;

	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void stopScrolling() {
		// Clearing the flag before anything else keeps onDraw from reporting a completion for this
		// stop.
		mScrollingEnable = false;
		setText(getText());
		setMarqueeRepeatLimit(0);
	}

	public void restartScrolling() {
		mScrollingEnable = true;
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A limit of 1 makes the marquee run a single pass, after which its status returns to
		// stopped and onDraw can report completion.
		setMarqueeRepeatLimit(1);
		setText(getText());
	}

	public boolean isScrollable() {
		return this.getRightFadingEdgeStrength() >= 1.0f;
	}

	// Reads TextView.mMarquee.mStatus by reflection; true while the marquee is running
	private boolean getScrollingStatus() {
		Field mMarqueeField;
		Object mMarqueeObject = null;
		boolean status = false;
		try {
			mMarqueeField = TextView.class.getDeclaredField( "mMarquee" );
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return false;
		}
		mMarqueeField.setAccessible( true );
		try {
			mMarqueeObject = mMarqueeField.get( this );
		} catch (IllegalArgumentException e2) {
			e2.printStackTrace();
			return false;
		} catch (IllegalAccessException e2) {
			e2.printStackTrace();
			return false;
		}
		Field mViewField;
		Class<?> marqueeClass = null;
		Class[] innerclass = TextView.class.getDeclaredClasses();
		for (Class<?> caz : innerclass) {
			if (caz.getName().equals( "android.widget.TextView$Marquee" )) {
				marqueeClass = caz;
				break;
			}
		}
		// Stays stopped when the Marquee class is not found or no marquee object exists yet, so
		// the method then returns false.
		Byte mMarqueeStat = MARQUEE_STOPPED;
		if (marqueeClass != null) {
			try {
				mViewField = marqueeClass.getDeclaredField( "mStatus" );
			} catch (NoSuchFieldException e1) {
				e1.printStackTrace();
				return false;
			}
			mViewField.setAccessible( true );
			if ((mMarqueeObject != null) && (mViewField != null)) {
				try {
					mMarqueeStat = (Byte) mViewField.get( mMarqueeObject );
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		// The Byte is unboxed here, so values are compared, not references.
		status = (mMarqueeStat != MARQUEE_STOPPED);
		return status;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw( canvas );
		boolean tmp_status = getScrollingStatus();
		if (!tmp_status && mScrollingEnable) {
			// stopScrolling clears the flag, so the listener fires once per pass rather than on
			// every later draw.
			stopScrolling();
			if (mListener != null) {
				mListener.onScrollingCompleted( this );
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus losses are not passed to the superclass.
		if (focused) {
			super.onFocusChanged( focused, direction, previouslyFocusedRect );
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged( focused );
		}
	}

	@Override
	public boolean isFocused() {
		// Always reports focus.
		return true;
	}

	ScrollingCompletedListener mListener;

	public void setScrollingCompletedListener(ScrollingCompletedListener l) {
		// Replaces any earlier listener; null turns off completion callbacks.
		mListener = l;
	}
}
