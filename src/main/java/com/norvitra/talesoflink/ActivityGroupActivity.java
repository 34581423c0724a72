/*
 * Hosts the app's child activities inside one window through the local activity manager, and
 * passes window-level events to them and to native code. onCreate starts eight children. Four of
 * them have their decor views stacked in a single FrameLayout, and the other four run with no view
 * of their own. Pause and resume are forwarded to the static hooks of MainActivity and
 * SoundActivity. Touches and Back key releases are reported to native methods. m_Instance holds
 * the live group from onCreate until onDestroy or appFinish.
 */
package com.norvitra.talesoflink;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norvitra.talesoflink.network.HTTPConnectActivity;
import com.norvitra.talesoflink.purchase.PurchaseActivity;
import com.norvitra.talesoflink.purchase.UtilPurchaseActivity;
import com.norvitra.talesoflink.sound.SoundActivity;

public class ActivityGroupActivity extends ActivityGroup
{

	/**
	 * Static handle to the running group. It is null before onCreate and after onDestroy or
	 * appFinish, so callers must check it.
	 */
	public static ActivityGroupActivity      m_Instance = null;
	protected static View                    m_SubView    = null;

	private native void setTouch(
	            int type,
	            int x,
	            int y);

	private native void SetMainTouchOn();

	private native void SetActivityJavaObject();

	/**
	 * Clears the static handle and finishes the group, then kills the app's own process so nothing
	 * keeps running after the finish.
	 */
	public void appFinish()
	{
		m_Instance = null;
		finish();
		Process.killProcess( Process.myPid() );
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		boolean retResult = true;
		DebugLog.v( "KeyEvent +=" , "event" );
		// Only the Back key is handled here. It is never passed to super and the method returns
		// true, so the system's default Back handling, which would finish the group, never runs.
		switch( event.getKeyCode() )
		{
			default:
				retResult = super.dispatchKeyEvent( event );
				break;
			case KeyEvent.KEYCODE_BACK:
				String actionString = "";
				switch( event.getAction() )
				{
					default:
						break;
					case KeyEvent.ACTION_DOWN:
						actionString = "Key Down";
						break;
					case KeyEvent.ACTION_UP:
						actionString = "Key Up";
						// Only the key release, not the press, notifies native code, so one Back
						// tap gives one call.
						SetMainTouchOn();
						break;
				}
				DebugLog.v( "KeyEvent" , actionString + ": KeyCode=" + event.getKeyCode() );
				break;
		}
		return retResult;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Must come before any content view is added, because the window feature cannot be
		// requested after that.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.getWindow().setFormat( PixelFormat.TRANSPARENT );
		DebugLog.LogInit( this );
		m_Instance = this;
		LocalActivityManager lm = getLocalActivityManager();
		FrameLayout llm = new FrameLayout( this );
		addContentView( llm , new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT ) );
		// Views added later draw on top in the FrameLayout, so the stacking from bottom to top is
		// Main, SubView, Sound, Outline. The HTTP, purchase, post and utility-purchase children
		// are started but never shown.
		llm.addView( lm.startActivity( "TOS_MainActivity" , new Intent( this , MainActivity.class ) ).getDecorView() );
		llm.addView( lm.startActivity( "TOS_SubViewActivity" , new Intent( this , SubViewActivity.class ) ).getDecorView() );
		lm.startActivity( "TOS_HTTPConnectActivity" , new Intent( this , HTTPConnectActivity.class ) );
		llm.addView( lm.startActivity( "TOS_SoundActivity" , new Intent( this , SoundActivity.class ) ).getDecorView() );
		lm.startActivity( "TOS_PurchaseActivity" , new Intent( this , PurchaseActivity.class ) );
		lm.startActivity( "TOS_PostActivity" , new Intent( this , PostActivity.class ) );
		llm.addView( lm.startActivity( "TOS_OutLineActivity" , new Intent( this , OutlineViewActivity.class ) ).getDecorView() );
		lm.startActivity( "TOS_UtilPurchaseActivity" , new Intent( this , UtilPurchaseActivity.class ) );
		// Runs after every child has been started.
		SetActivityJavaObject();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		m_Instance = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MainActivity.pause();
		SoundActivity.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MainActivity.resume();
		SoundActivity.resume();
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Maps the action to the native touch type. Down gives 2 at the first pointer. Move gives
		// 1, because 2 & ACTION_POINTER_DOWN (5) is 0. Up (1) and cancel (3) fail that mask and
		// have bit 1 set, so they give 3 at (-1,-1). A second finger down also gives 3, and a
		// pointer up (6) gives 0.
		int action = event.getAction() ;
			// ネイティブ側へ渡すタッチ種別の値
			if( event.getPointerCount() > 0 && ( action  & MotionEvent.ACTION_POINTER_DOWN ) == 0 ) 
			{
				int type = 1 ;
				if( action == MotionEvent.ACTION_DOWN )
				{
					type = 2;
				}
				setTouch( type , (int)event.getX( 0 ), (int)event.getY( 0 ) ) ;
			}
			else
			{
				if( ( action & MotionEvent.ACTION_UP ) != 0 )
				{
					setTouch( 3 , -1,  -1 ) ;
				}
				else
				{
					setTouch( 0 , -1,  -1 ) ;
				}
			}
		
		switch( action )
		{
			default:
				break;
			case MotionEvent.ACTION_DOWN:
				// Only a first-finger press, not a move or release, is reported to
				// SubViewActivity.
				SubViewActivity.OutAreaTouch();
				break;
		}
		return super.onTouchEvent(event);
	}

}
