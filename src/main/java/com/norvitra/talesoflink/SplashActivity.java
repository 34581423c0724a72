/*
 * Starts ActivityGroupActivity and finishes at once, so Back from the group never returns to this
 * screen.
 */
package com.norvitra.talesoflink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. Opens the activity group that hosts the game and leaves the back stack to it.
 */
public class SplashActivity extends Activity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		startActivity( new Intent( this , ActivityGroupActivity.class ) );
		finish();
	}
}
