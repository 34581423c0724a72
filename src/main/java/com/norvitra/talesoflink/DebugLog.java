/*
 * Gates every log call on a flag that is set once from the package's debuggable flag. isDebug
 * stays false until LogInit runs, so earlier messages are dropped. The one-argument overloads log
 * under m_DefaultTag, and the two-argument ones take their own tag. Other classes also read
 * isDebug to decide whether to print stack traces.
 */
package com.norvitra.talesoflink;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class DebugLog
{
	public static boolean isDebug = false;
	public static String m_DefaultTag = "Arms";

	/**
	 * If the package lookup fails, isDebug keeps its previous value.
	 */
	public static void LogInit( Context cont )
	{
		PackageManager packageManager = cont.getPackageManager();
		ApplicationInfo	applicationInfo = null;
		try
		{
			applicationInfo = packageManager.getApplicationInfo( cont.getPackageName(), 0 );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
			return ;
		}
		int appFlags = applicationInfo.flags;
		// True only when FLAG_DEBUGGABLE is set in the application info, that is, for a debuggable
		// build.
		isDebug = ( ( appFlags & ApplicationInfo.FLAG_DEBUGGABLE ) == ApplicationInfo.FLAG_DEBUGGABLE );
	}

	public static void d( String str )
	{
		if( isDebug )
		{
			Log.d( m_DefaultTag , str );
		}
	}

	public static void d( String tag , String str )
	{
		if( isDebug )
		{
			Log.d( tag , str );
		}
	}

	public static void e( String str )
	{
		if( isDebug )
		{
			Log.e( m_DefaultTag , str );
		}
	}

	public static void e( String tag , String str )
	{
		if( isDebug )
		{
			Log.e( tag , str );
		}
	}

	public static void i( String str )
	{
		if( isDebug )
		{
			Log.i( m_DefaultTag , str );
		}
	}

	public static void i( String tag , String str )
	{
		if( isDebug )
		{
			Log.i( tag , str );
		}
	}

	public static void v( String str )
	{
		if( isDebug )
		{
			Log.v( m_DefaultTag , str );
		}
	}

	public static void v( String tag , String str )
	{
		if( isDebug )
		{
			Log.v( tag , str );
		}
	}

	public static void w( String str )
	{
		if( isDebug )
		{
			Log.w( m_DefaultTag , str );
		}
	}

	public static void w( String tag , String str )
	{
		if( isDebug )
		{
			Log.w( tag , str );
		}
	}
}
