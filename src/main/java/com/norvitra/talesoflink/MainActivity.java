/*
 * Loads the native engine library when the class is first used. On creation it records itself as
 * the shared instance, fills the static paths and the AssetLoader, then builds a GLSurfaceView
 * driven by a GLRenderer. The static pause and resume act on that recorded instance, so they need
 * onCreate to have run first.
 */
package com.norvitra.talesoflink;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * The group's first child: the game's GL view. Loads the engine and keeps the paths and the asset
 * loader that it reads.
 */
public class MainActivity extends Activity
{
	static
	{
		// Runs once, when the class is initialized and before onCreate; until it has run, native
		// methods cannot be resolved.
		System.loadLibrary( "talesoflink" );
	}

	// The app's files folder: AssetFlush writes here, CreateWebView_Data uses its html/.
	public static String LocalDocuments_Path = null;
	// The app's folder on external storage: CreateWebView falls back to its _Data/.
	public static String LocalData_Path = null;
	// Set by the engine only. Nothing on the Java side sets it.
	public static String mGpuName = null;
	// The engine reads its asset files through this loader.
	public static AssetLoader m_AssetLoader = null;

	protected static MainActivity m_Instance = null;

	protected GLSurfaceView mGLView;
	protected GLRenderer mRenderer;

	public static MainActivity getInstance()
	{
		return m_Instance;
	}

	public boolean IsUsePartyTrack()
	{
		return true;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		m_Instance = this;
		LocalDocuments_Path = getFilesDir().getPath();
		LocalData_Path = getExternalFilesDir( null ).getParent();

		m_AssetLoader = new AssetLoader();
		m_AssetLoader.Init( this );

		mGLView = new GLSurfaceView( this );
		mRenderer = new GLRenderer( this );
		// setRenderer starts the GL thread that calls GLRenderer. It may be called only once per
		// view, and before the view is shown.
		mGLView.setRenderer( mRenderer );
		setContentView( mGLView );
	}

	public static void pause()
	{
		// m_Instance is null until onCreate runs, so this needs a created activity.
		m_Instance.mGLView.onPause();
	}

	public static void resume()
	{
		m_Instance.mGLView.onResume();
		// Resume also wakes the sub view layer, while pause leaves that layer as it is.
		SubViewActivity.resume();
	}
}
