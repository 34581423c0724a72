/*
 * Application subclass that adds nothing beyond the default startup behavior.
 */
package com.norvitra.talesoflink;

import android.app.Application;

public class MainApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
