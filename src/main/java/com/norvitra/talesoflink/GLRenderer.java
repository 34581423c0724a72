/*
 * Drives native rendering from the GL thread and rasterizes single glyphs for it. The first
 * onDrawFrame calls Init. Init builds the path of the main expansion file, creates a shared 32x32
 * alpha bitmap with its paint and buffer, and passes the surface size to mainInit. Each later
 * frame calls mainRend and sleeps to pace the frame. GetFontInfo and RendFont reuse the objects
 * Init creates, so they must not run before Init, and each call overwrites the arrays the previous
 * call returned.
 */
package com.norvitra.talesoflink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer
{
	private native void mainInit(
		int width,
		int height,
		String obbPath );

	private native float mainRend();

	private Context  mContext;

	private int mWidth;
	private int mHeight;

	private Bitmap bitmap;
	private Canvas canvas;
	private char [] text;
	private Rect bounds;
	private Paint paint;
	private ByteBuffer FontBuf;
	private Typeface font1;
	private Typeface font2;
	private Typeface font3;

	private static final String EXP_PATH = "/Android/obb/";

	// main.1.com.example.MyPackName.obb
	private static final int mainVersion = 1;
	/**
	 * Gives the version number in the expansion file name, so the path ends in
	 * "/main.1.<package>.obb".
	 */
	private static final int patchVersion = -1;

	/**
	 * One array is returned by every GetFontInfo call, so its value is overwritten by the next
	 * call.
	 */
	private int [] FontSizeTemp = { 0 };
	private boolean mIsInit = false;

	/**
	 * Font index 0 selects font1 and any other index selects font2. The returned width is
	 * bounds.right minus bounds.left of the glyph at the given size.
	 */
	public int [] GetFontInfo( int fontIndex , int size , char codeText )
	{
		switch( fontIndex )
		{
			default:
			case 1:
				this.paint.setTypeface( this.font2 );
				this.paint.setTextSize( size );
				break;
			case 0:
				this.paint.setTypeface( this.font1 );
				this.paint.setTextSize( size );
				break;
		}
		this.paint.setAntiAlias( true );

		this.text[ 0 ] = codeText;
		this.paint.getTextBounds( this.text , 0 , 1 , this.bounds );

		// 情報をそのまま送る

		this.FontSizeTemp[ 0 ] = this.bounds.right - this.bounds.left;
		return this.FontSizeTemp;
	}

	public GLRenderer( Context context )
	{
		mContext        = context;
	}

	public void Init()
	{
		// パッケージ名
		String packageName = mContext.getPackageName();

		// The expansion file is looked up under external storage, in Android/obb/<package>.
		String obbRoot = Environment.getExternalStorageDirectory().getPath();

		obbRoot += EXP_PATH + packageName ;

		String mainPatchPath = obbRoot + "/main." + mainVersion + "." + packageName + ".obb";
		DebugLog.d( "Java" , "main " + mainPatchPath );

		// ALPHA_8 uses one byte per pixel, so the 32x32 bitmap fills exactly the 1024-byte
		// FontBuf. Glyphs larger than 32 pixels are clipped.
		bitmap = Bitmap.createBitmap(32, 32 , Bitmap.Config.ALPHA_8 );
		canvas = new Canvas( bitmap );

		text = new char[ 1 ];
		bounds = new Rect();

		paint = new Paint();
		FontBuf = ByteBuffer.allocate( 32*32*1 );
		font1 = Typeface.create( Typeface.DEFAULT, Typeface.NORMAL );
		font2 = Typeface.create( Typeface.DEFAULT, Typeface.NORMAL );

		DebugLog.d( "Java" , "call mainInit()" );
		// Runs only once, so later size changes from onSurfaceChanged are not passed to native
		// code.
		mainInit( mWidth , mHeight , mainPatchPath );
	}

	public byte [] RendFont( int fontIndex , int size , char codeText )
	{
		switch( fontIndex )
		{
			default:
			case 1:
				this.paint.setTypeface( this.font2 );
				this.paint.setTextSize( size );
				break;
			case 0:
				this.paint.setTypeface( this.font1 );
				this.paint.setTextSize( size );
				break;
		}
	
		this.paint.setAntiAlias( true );

		Paint.FontMetrics metrics = this.paint.getFontMetrics();

		// Placing the baseline at -ascent puts the top of the font at row 0. Drawing at x =
		// -bounds.left moves the glyph's left edge to column 0.
		float positionY = -metrics.ascent;

		this.text[ 0 ] = codeText;
		this.paint.getTextBounds( this.text , 0 , 1 , this.bounds );

		// Clears the previous glyph; without this, glyphs would pile up in the shared bitmap.
		this.canvas.drawColor( Color.TRANSPARENT , PorterDuff.Mode.CLEAR );

		this.paint.setColor( Color.WHITE );
		this.canvas.drawText( this.text , 0 , 1 , -this.bounds.left , positionY , this.paint );

		// 情報をそのまま送る
		FontBuf.rewind();
		// Rewinds first because copyPixelsToBuffer writes from the buffer's current position. The
		// returned array is FontBuf's own backing array.
		this.bitmap.copyPixelsToBuffer( FontBuf );

		return FontBuf.array();
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glDisable( GL10.GL_CULL_FACE );
		gl.glEnable( GL10.GL_DEPTH_TEST );

		long timeBefor = System.nanoTime();

		// Init waits for the first frame so that onSurfaceChanged has already stored the size.
		if( mIsInit == false )
		{
			Init();
			mIsInit = true;
		}
		// The formula treats mainRend's result as a per-second rate. For example, a return of 30
		// gives 1,000,000 / 30, about 33,333 microseconds.
		float ms_per_frame = (1000 * 1000) / mainRend();

		// 待ち時間
		float fwaitTime = ( (float)(System.nanoTime() - timeBefor) / 1000 );
		// Elapsed time is in microseconds. The sleep targets 90% of the frame period, converted to
		// nanoseconds. Using the example of 33,333 with 10,000 µs elapsed gives (30,000 − 10,000)
		// × 1000 = 20 ms of sleep, and there is no sleep when the work overran.
		fwaitTime = ( ms_per_frame * 0.9f - fwaitTime ) * 1000;
		long waitTime = (long) fwaitTime;
		if ( waitTime > 0 )
		{
			try {
				TimeUnit.NANOSECONDS.sleep( waitTime );
			}
			catch( Exception e )
			{
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		mWidth = width;
		mHeight= height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

}
