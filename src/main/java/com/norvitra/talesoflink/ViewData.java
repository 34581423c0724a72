/*
 * Pairs an id with a view and its rectangle. AddView attaches the view with top-left gravity
 * params whose margins give its position. SetLayout stores a new rectangle and reapplies the same
 * kind of params later on the UI thread.
 */
package com.norvitra.talesoflink;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One view of a sub layer and the rectangle it keeps, in the parent FrameLayout's pixels.
 */
public class ViewData
{
	public int id = 0;
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public View mView = null;
	public boolean text_view = false;

	/**
	 * Stores the rectangle and moves a live view there. The engine calls this from its own thread
	 * too, so the view is moved on the UI thread.
	 */
	public void SetLayout( int x, int y, int w, int h )
	{
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		// Copied so the posted Runnable moves the view held at call time, even if mView is
		// replaced before it runs.
		final View view = mView;
		if ( view != null )
		{
			view.post( new Runnable()
				{
					public void run()
					{
						// Reads x, y, width and height when it runs on the UI thread. If SetLayout
						// is called twice in quick succession, both posted runs apply the latest
						// rectangle.
						view.setLayoutParams( CreateLayoutParams() );
					}
				}
			);
		}
	}

	public void AddView( Activity activity, FrameLayout layout )
	{
		layout.addView( mView, CreateLayoutParams() );
	}

	public void RemoveView( Activity activity, FrameLayout layout )
	{
		layout.removeView( mView );
	}

	protected FrameLayout.LayoutParams CreateLayoutParams()
	{
		// Example: x 10, y 20, w 200, h 50 gives a 200x50 box whose corner sits 10 right and 20
		// down from the layout's top-left.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( width, height, Gravity.LEFT | Gravity.TOP );
		params.leftMargin = x;
		params.topMargin = y;
		return params;
	}
}
