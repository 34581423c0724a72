/*
 * Overlays a guide frame image when the display's aspect ratio differs from the 640x960 layout.
 * The frame is scaled into that layout and centered. A title image and a text image are placed at
 * its bottom corners only if they fit in the leftover band. Each MyImageView keeps its own
 * rectangle and snaps back to it on every size change. The frame is always added when overlays are
 * created, and the title and text images are added only when they fit. The text image starts
 * hidden and is toggled through SetMypTextVisible on the UI thread.
 */
package com.norvitra.talesoflink;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/// AR用の枠線画像と文字表示用画像の表示
public class OutlineViewActivity extends Activity
{

	// 保持用のインスタンス
	protected static OutlineViewActivity m_Instance = null;

	/**
	 * Returns null until onCreate has run.
	 */
	public static OutlineViewActivity GetInstance()
	{
		return m_Instance;
	}

	/// AR用の枚線をかぶせるためのView
	/*
		 +--------------------------------------+
		 |                                      |
		 |                                      |
		 |(xCenter-xSize,yCenter-ySize)         |
		 |    +--------------------+            |
		 |    |                    |            |
		 |    |   (xCenter,yCenter)|            |
		 |    |              +     |            |
		 |    |                    |            |
		 |    +--------------------+            |
		 |             (xCenter+xSize,yCenter+ySize)
		 +--------------------------------------+
	*/
	protected MyImageView outline;
	protected MyImageView outtitle;
	protected MyImageView outstring;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		m_Instance = this;
		this.getWindow().setFormat( PixelFormat.TRANSPARENT );
		CreateOutLineView();
	}

	/**
	 * myData must be set before the view is first sized, otherwise onSizeChanged has no rectangle
	 * to lay it out in. CreateOutLineView sets it right after construction.
	 */
	public static class MyImageView extends ImageView
	{
		public ViewData myData;

		public MyImageView( Context context )
		{
			super( context );
		}

		@Override
		protected void onSizeChanged( int w , int h , int oldw , int oldh )
		{
			// 保持しているレイアウト位置に配置し直す
			super.onSizeChanged( w , h , oldw , oldh );
			layout( myData.x , myData.y , myData.x + myData.width , myData.y + myData.height );
		}
	}

	/**
	 * Each axis is scaled against 640x960 and the smaller factor is used for both. For a 1080x1920
	 * display, 1.6875 and 2.0 become 1.6875. A display with exactly that ratio, such as 1280x1920,
	 * returns early and adds no views.
	 */
	protected void CreateOutLineView()
	{
		Display disp = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		int width = disp.getWidth();
		int height = disp.getHeight();
		float diff_width = width / 640.0f;
		float diff_height = height / 960.0f;

		// 比率が同じ場合は何も表示しない
		if( diff_width == diff_height )
		{
			return;
		}

		// 640*960の描画サイズに合わせる
		if( diff_width > diff_height )
		{
			diff_width = diff_height;
		}
		else
		{
			diff_height = diff_width;
		}

		float xDiff = diff_width;
		float yDiff = diff_height;

		outline = new MyImageView( this );
		outline.myData = new ViewData();
		outline.myData.mView = outline;
		outline.setImageResource( R.drawable.i_guide_line );
			
		Bitmap bitmap = BitmapFactory.decodeResource( getResources() , R.drawable.i_guide_line );
		int xSize = bitmap.getWidth();
		int ySize = bitmap.getHeight();

		// Scales the frame bitmap so its width equals 640 layout units. Because xSize and ySize
		// are ints, the compound assignment truncates.
		float rate = 640.0f / xSize;
		xSize *= rate;
		ySize *= rate;
		// Centers the frame. On 1080x1920 with a 640x800 scaled frame, x is 540 − 320 × 1.6875 = 0
		// with width 1080, and y is 960 − 400 × 1.6875 = 285 with height 1350.
		outline.myData.SetLayout( (int)( ( width / 2 ) - ( ( xSize / 2 ) * xDiff ) ) ,
				( (int)( ( height / 2 ) - ( ( ySize / 2 ) * yDiff ) ) ) ,
				(int)( xSize * xDiff ) ,
				( (int)( ySize * yDiff ) ) );
		m_Instance.addContentView(
			outline ,
			new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT ,
			LinearLayout.LayoutParams.WRAP_CONTENT ) );

		// The empty band above and below the scaled 960-unit area. On 1080x1920 this is (1920 −
		// 1620) / 2 = 150 pixels.
		int imageSpace = (int)( ( height - ( 960 * diff_height ) ) / 2 );

		// アウトライン下端に合わせて表示する画像を作成
		outtitle = new MyImageView( this );
		outtitle.myData = new ViewData();
		outtitle.myData.mView = outtitle;
		outtitle.setImageResource( R.drawable.i_guide_maxem );

		// 座標用変数
		int xTitle;
		int yTitle;

		// 座標を決定
		int outlineRightX = (int)( ( width / 2 ) + ( ( xSize / 2 ) * xDiff ) );
		int outlineLeftX = (int)( ( width / 2 ) - ( ( xSize / 2 ) * xDiff ) );
		int outlineBottomY = (int)( ( height / 2 ) + ( ( ySize / 2 ) * yDiff ) );

		// 画像サイズ
		bitmap = BitmapFactory.decodeResource( getResources() , R.drawable.i_guide_maxem );
		xSize = (int)( bitmap.getWidth() * rate );
		ySize = (int)( bitmap.getHeight() * rate );

		// Runs at most once and acts as an if. The title image is added only if its scaled height
		// fits in the band. It sits with its right edge 10 units inside the frame's right edge and
		// its bottom on the frame's bottom edge.
		for( int loop_count = 0 ; loop_count < 1 ; loop_count++ )
		{
			xTitle = (int)( outlineRightX - ( xSize + 10 ) * xDiff );
			yTitle = (int)( outlineBottomY - ySize * yDiff );
			if( ySize*diff_height <= imageSpace )
			{
				outtitle.myData.SetLayout( xTitle , yTitle , (int)( xSize * xDiff ) ,
					((int)( ySize * yDiff ) ));
				m_Instance.addContentView(
					outtitle ,
					new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT ,
					LinearLayout.LayoutParams.WRAP_CONTENT ) );
				outtitle.setVisibility( View.VISIBLE );
				break;
			}
		}
		
		// アウトライン下端に合わせて表示する文字画像を作成
		outstring = new MyImageView( this );
		outstring.myData = new ViewData();
		outstring.myData.mView = outstring;
		outstring.setImageResource( R.drawable.i_guide_ky );
	
		bitmap = BitmapFactory.decodeResource( getResources() , R.drawable.i_guide_ky);
		xSize = (int) ( bitmap.getWidth() * rate );
		ySize = (int) ( bitmap.getHeight() * rate );
		for( int loop_count = 0 ; loop_count < 1 ; loop_count++ )
		{
			// The text image starts 10 units left of the frame's left edge, with its bottom 13
			// units above the frame's bottom edge. The same band test applies.
			xTitle = (int) ( outlineLeftX - ( 10.0f * xDiff ) );
			yTitle = (int) ( outlineBottomY - ( (ySize+13)*yDiff ) );
			if( ySize*diff_height <= imageSpace )
			{
				outstring.myData.SetLayout(
					xTitle ,
					yTitle ,
					(int)( xSize * xDiff ) ,
					((int)( ySize * yDiff ) ) );
				m_Instance.addContentView(
					outstring ,
					new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT ,
					LinearLayout.LayoutParams.WRAP_CONTENT ) );
				// Added hidden; SetMypTextVisible is what shows it.
				outstring.setVisibility( View.INVISIBLE );
				break;
			}
		}
	}

	// 表示／非表示切り替え
	protected boolean out_string_visible;

	/**
	 * The flag is inverted: true hides the text image and false shows it. If the image never fit
	 * and was not added, the call has no visible effect.
	 */
	public void SetMypTextVisible( boolean check )
	{
		if( outstring != null )
		{

			this.out_string_visible = check;
			// The flag is stored in a field and the visibility change is posted to the UI thread,
			// so callers on other threads can use this method.
			runOnUiThread(
				new Runnable()
				{

					@Override
					public void run()
					{
						if( out_string_visible == true )
						{
							outstring.setVisibility( View.INVISIBLE );
						}
						else
						{
							outstring.setVisibility( View.VISIBLE );
						}
					}
				} );
		}
	}

}
