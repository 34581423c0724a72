/*
 * Places Android views, either web pages or single-line text fields, over a full-screen
 * FrameLayout and tracks each one as a ViewData entry keyed by an integer id in the synchronized
 * list mView. The public methods add, reuse or mark entries on the calling thread. They then post
 * the real view work with runOnUiThread through small Runnable holders that carry the arguments.
 * Removal sets an entry's id to -1 so lookups skip it, and a posted job detaches the view and
 * drops the entry. Web views fade in through shared flags read by MyWebView.onSizeChanged and the
 * page client. Text fields report edits back through the native TextViewEdit.
 */
package com.norvitra.talesoflink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvitra.talesoflink.network.HTTPConnectActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubViewActivity extends Activity
{
	// エンジンのスレッドとUIスレッドの両方から触るので同期したリストにする
	List							mView = Collections.synchronizedList( new ArrayList() );
	/**
	 * The single loading dialog. Null means none is held, which CreateLoadingDialog relies on to
	 * avoid building a second one and which HideLoadingDialog restores after dismissing.
	 */
	ProgressDialog				m_ProgressDlg = null;

	/**
	 * Base for animation listeners that need the animated view. SetWebViewAlphaAnimation
	 * subclasses it anonymously and reads mView in its callbacks.
	 */
	public static abstract class MyAnimationListener implements Animation.AnimationListener 
	{
		public MyAnimationListener( SubViewActivity a, View v ){activity = a;mView = v;}
		protected View						mView;
		final SubViewActivity					activity;
	}

	public void ShowLobiView( int id )
	{
		return;
	}

	/**
	 * Places every entry again from the x, y, width and height kept in its ViewData by passing
	 * them back through SetLayout. The static resume() reaches this through m_Instance.
	 */
	public void ViewLayoutReset( )
	{
		for ( int i=0; i<mView.size(); i++ )
		{
			ViewData	data = (ViewData)mView.get(i);
			data.SetLayout( data.x, data.y, data.width, data.height );
		}
	}

	/**
	 * The abstract Runnable holders below copy the posting method's arguments into fields so the
	 * anonymous run() bodies can read them later on the UI thread. In this one, run() also writes
	 * init_flag to record that it just created a view.
	 */
	public static abstract class MyTextViewRunable implements Runnable
	{
		public MyTextViewRunable( SubViewActivity a, ViewData data, boolean flag, int t, int s, int al, String str, String ph, String bi, int len, boolean bEditText ){activity = a;view_data = data;init_flag = flag;type = t;borderStyle = s;align = al;text = str;placeHolder = ph;backImage = bi;inputLimit = len;_bEditText = bEditText;}
		protected ViewData					view_data;
		protected boolean						init_flag;
		protected int								type;
		protected int								borderStyle;
		protected int								align;
		protected String						text,placeHolder,backImage;
		protected int								inputLimit;
		protected boolean						_bEditText;
		final SubViewActivity					activity;
	}

	public static abstract class MyWebViewRunable implements Runnable
	{
		public MyWebViewRunable( SubViewActivity a, ViewData d, int i, String u, String h ){activity = a;data = d;init_flag = i;url = u;header = h;}
		protected int						init_flag;
		protected ViewData				data;
		protected String					url,header;
		final SubViewActivity					activity;
	}

	public static abstract class MyRunable implements Runnable
	{
		public MyRunable( SubViewActivity a, ViewData d ){activity = a;data = d;}
		protected ViewData				data;
		final SubViewActivity					activity;
	}

	public static abstract class MySetTextRunable implements Runnable
	{
		public MySetTextRunable( SubViewActivity a, ViewData d, String s ){activity = a;data = d;str = s;}
		protected ViewData				data;
		protected String					str;
		final SubViewActivity					activity;
	}

	public static abstract class MyAlphaRunable implements Runnable
	{
		public MyAlphaRunable( SubViewActivity a, ViewData d, float f ){activity = a;data = d;alpha = f;}
		protected ViewData				data;
		protected float					alpha;
		final SubViewActivity					activity;
	}

	/**
	 * A WebView pinned to its ViewData rectangle. Every size change lays it out again at myData's
	 * stored place. When m_PageRead is set, no fade is running and this view is the fade target in
	 * m_AnimaItemId, it also starts the fade-in. myData must be set before the first size change.
	 */
	public static class MyWebView extends WebView
	{
		public MyWebView(SubViewActivity a,Context c) {super(c);activity = a;}

		public ViewData							myData;
		final SubViewActivity					activity;

		protected void onSizeChanged (int w, int h, int ow, int oh )
		{
			super.onSizeChanged( w, h, ow, oh );
			layout( myData.x, myData.y, myData.x+myData.width, myData.y+myData.height );
			if ( m_Instance.m_PageRead == true )
			{
				if ( ( m_Instance.m_WebViewAnimation == false )&&( m_Instance.m_AnimaItemId == myData.id ) )
				{
					m_Instance.SetWebViewAlphaAnimation( this );
				}
			}
		}
	}

	/**
	 * Read-only field pinned to its ViewData rectangle on every size change, like MyWebView but
	 * without the fade logic.
	 */
	public static class MyTextView extends TextView
	{
		public MyTextView(SubViewActivity a,Context c) {super(c);activity = a;}

		public ViewData						myData;
		final SubViewActivity					activity;

		protected void onSizeChanged (int w, int h, int ow, int oh )
		{
			super.onSizeChanged( w, h, ow, oh );
			layout( myData.x, myData.y, myData.x+myData.width, myData.y+myData.height );
		}
	};
	/**
	 * Editable counterpart of MyTextView with the same pinning to myData. CreateTextView picks
	 * between the two by its bEditText flag.
	 */
	public static class MyEditText extends EditText
	{
		public MyEditText(SubViewActivity a,Context c) {super(c);activity = a;}
		public MyEditText(SubViewActivity a,Context c, AttributeSet attrs) {super(c, attrs);activity = a;}
		public MyEditText(SubViewActivity a,Context c, AttributeSet attrs, int defStyle) {super(c, attrs, defStyle);activity = a;}

		public ViewData						myData;
		final SubViewActivity					activity;

		protected void onSizeChanged (int w, int h, int ow, int oh )
		{
			super.onSizeChanged( w, h, ow, oh );
			layout( myData.x, myData.y, myData.x+myData.width, myData.y+myData.height );
		}
	};
	/**
	 * Checks every change to a text field and rejects any text containing '@' by restoring
	 * my_text, the last text it accepted.
	 */
	public static class MyTextWatcher implements TextWatcher
	{
		MyTextWatcher( SubViewActivity a ) {activity = a;}
		/**
		 * my_text starts as the view's current text, so the first rejection restores whatever was
		 * there when the watcher was attached.
		 */
		MyTextWatcher( SubViewActivity a, TextView v ) {activity = a;my_view = v;my_text = v.getText().toString();}
		public TextView				my_view;
		String								my_text;	// この欄で最後に受け付けた文字列
		final SubViewActivity			activity;

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// Reverting re-enters this method. With accepted text "abc", typing "@" gives "abc@"
			// and the alert opens. setText("abc") then fires onTextChanged again, which takes the
			// else branch and reports "abc" to native code once more.
			if ( s.toString().indexOf("@") >= 0 )
			{
				AlertDialog.Builder	builder = new AlertDialog.Builder(activity.mMyActivity);
				builder.setMessage("@は入力できません" ); 
				builder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// OK ボタンが押された時の処理
							dialog.dismiss();
						}
					}
				);

				builder.setCancelable(true);
				AlertDialog alert = builder.create();
				alert.show();
				my_view.setText( my_text );
			}else
			{
				// @が入っていなければ文字列を保存
				activity.m_EditString = s.toString();
				my_text = activity.m_EditString;
				// Every accepted change goes to native code keyed by the view's id, which
				// CreateTextView sets to the entry id.
				activity.TextViewEdit( my_view.getId(), activity.m_EditString, true ); 
			}

		}
	};

	public static class MyMaileFilter implements InputFilter
	{
		protected MyMaileFilter( SubViewActivity a ){activity = a;}
		final SubViewActivity					activity;

		public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// These filters test the whole inserted chunk, not only source[start,end), so one
			// disallowed character drops the entire insertion: pasting "a b" inserts nothing
			// because of the space. A deletion arrives as an empty source, fails the '+' and
			// returns "", which is the same empty replacement, so deleting still works. This set
			// allows ASCII letters, digits, '@', '.', '_' and '-'.
			if ( source.toString().matches("^[0-9a-zA-Z@\\.\\_\\-]+$") == false )
			{
				return "";
			}
			return source;
		}
	};
	public static class MyURLFilter implements InputFilter
	{
		protected MyURLFilter( SubViewActivity a ){activity = a;}
		final SubViewActivity					activity;

		public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// The mail filter's set plus ':' and '/'.
			if ( source.toString().matches("^[0-9a-zA-Z@\\.\\_:/\\-]+$") == false )
			{
				return "";
			}
			return source;
		}
	};

	public static class MyNumberFilter implements InputFilter
	{
		protected MyNumberFilter( SubViewActivity a ){activity = a;}
		final SubViewActivity					activity;

		public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// '+-=' here is a character range from '+' to '=', so besides digits, '%' and '*' it
			// also passes every ASCII character that lies between those two.
			if ( source.toString().matches("^[0-9%+-=*/]+$") == false )
			{
				return "";
			}
			return source;
		}
	}

	public static class MySignFilter implements InputFilter
	{
		protected MySignFilter( SubViewActivity a ){activity = a;}
		final SubViewActivity					activity;

		public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// Three ASCII ranges: '!' to '@' (digits and most punctuation), '^' to '`', and '{' to
			// '~'. Letters, space, '[', '\' and ']' are rejected. CreateTextView pairs this with
			// the number keyboard for type 2.
			if ( source.toString().matches("^[!-@^-`{-~]+$") == false )
			{
				return "";
			}
			return source;
		}
	};

	public static class MyAlphabetFilter implements InputFilter
	{
		protected MyAlphabetFilter( SubViewActivity a ){activity = a;}
		final SubViewActivity					activity;

		public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// ASCII letters only, A to Z and a to z.
			if ( source.toString().matches("^[a-zA-Z]+$") == false )
			{
				return "";
			}
			return source;
		}
	};

	/**
	 * Shows a non-cancelable spinner unless m_ProgressDlg already holds one. The message and
	 * cancel button appear only when m_WebViewCancel was set by the CreateWebView overload that
	 * takes a cancel flag.
	 */
	public void CreateLoadingDialog()
	{
		if ( m_ProgressDlg == null )
		{
			m_ProgressDlg = new ProgressDialog(this);
			m_ProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_ProgressDlg.setCancelable(false);
			// キャンセルボタンを表示するためのフラグがセットされていればキャンセルボタンを表示
			if ( m_WebViewCancel )
			{
				m_ProgressDlg.setMessage("通信中...");
				m_ProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// キャンセルボタンを押されたときのアクション
						OnWebViewCancel();
						dialog.cancel();
					}
				});
			}
			m_ProgressDlg.show();
		}
	}
	/**
	 * Can be called when no dialog exists. It always leaves m_ProgressDlg null so the next
	 * CreateLoadingDialog builds a fresh one.
	 */
	public void HideLoadingDialog()
	{
		if ( m_ProgressDlg != null )
		{
			m_ProgressDlg.dismiss();
		}
		m_ProgressDlg = null;
	}

	/**
	 * Set when a URL load should fade in. MyWebView.onSizeChanged then starts the fade, and while
	 * the flag is up, onPageFinished leaves the alpha alone. HTML-string loads clear it, and so
	 * does the start of the fade.
	 */
	boolean										m_PageRead = false;
	/**
	 * True while the fade runs, so further size changes don't restart it.
	 */
	boolean										m_WebViewAnimation = false;
	/**
	 * While set, SetViewAlpha ignores alpha changes for text fields. URL loads raise it, and the
	 * end of the fade or removal of a web view clears it.
	 */
	boolean										m_WebViewAlphaBlock = false;

	/**
	 * Id of the last text field requested. CreateTextView ignores a repeat request for the same id
	 * until a focus change or a removal resets this to -1.
	 */
	int												m_OldCreateTextView = -1;
	/**
	 * Last text known for a field. GetTextViewString falls back to it when an id has no live view.
	 */
	String										m_EditString;
	int												m_ActiveWebView = 0;
	boolean										m_WebViewCancel = false;
	
	/**
	 * A true result from WebViewSelectLink makes a clicked link consumed, while false lets the
	 * WebView load it. TextViewEdit receives edited text per id, and OnWebViewCancel is called
	 * from the dialog's cancel button.
	 */
	final native boolean WebViewSelectLink( String url, boolean back_button );
	final native void TextViewEdit( int id, String str, boolean close_focus );
	final native void OnWebViewCancel( );

	/**
	 * When the id has no live view, the text is kept in m_EditString and written to every text
	 * field that has a view. Otherwise only that field is updated.
	 */
	public void SetTextViewString( int id, String s )
	{
		ViewData data = SerchViewItem( id );

		if ( ( data == null )||( data.mView == null ) )
		{
			m_EditString = s;
			runOnUiThread( new MySetTextRunable( this, null, s )
				{
					public void run() 
					{
						for ( int i=0; i<mView.size(); i++ )
						{
							ViewData	data = (ViewData)mView.get(i);
							if ( data != null )
							{
								if ( ( data.text_view == true )&&( data.mView != null ) )
								{
									((TextView) data.mView).setText(str);
								}
							}
						}
					}
				}
			);
		}else
		{
			runOnUiThread( new MySetTextRunable( this, data, s )
				{
					public void run() 
					{
						// 直前に削除されたテキストには何もしない
						if ( data.mView != null ) ((TextView) data.mView).setText(str);
					}
				}
			);
		}
	}
	public String GetTextViewString() { return m_EditString; }
	/**
	 * Reads the live text of the field. An unknown id, or a field whose view is gone, falls back
	 * to the stored m_EditString.
	 */
	public String GetTextViewString( int id )
	{
		ViewData data = SerchViewItem( id );
		if ( ( data == null )||( data.mView == null ) )
		{
			return GetTextViewString();
		}
		EditText edit= (EditText) data.mView;
		return edit.getText().toString();
	}
	/**
	 * Holds the list lock while walking it. A non-null window token means the field is attached,
	 * and only then is the keyboard asked to hide for it.
	 */
	public void InvisibleKeyboard()
	{
		// キーボードが表示されてたら閉じる
		synchronized( mView )
		{
			for ( int i=0; i<mView.size(); i++ )
			{
				ViewData data = (ViewData) mView.get(i);
				// Viewがまだ作られていないテキストは飛ばす
				if ( ( data == null )||( data.text_view == false )||( data.mView == null ) ) continue;
				if ( data.mView.getWindowToken() != null )
				{
					InputMethodManager	inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow( data.mView.getWindowToken(), 0 );
				}
			}
		}
	}

	/**
	 * The most recent instance. onCreate sets it and onDestroy clears it only if it is still this
	 * one. The static entry points and MyWebView reach the activity through it.
	 */
	static SubViewActivity							m_Instance;
	public static void resume()
	{
		m_Instance.ViewLayoutReset();
	}
	public static void OutAreaTouch()
	{
		// テキストエディットの外がタッチされたらキーボードを閉じる
		m_Instance.InvisibleKeyboard();
	}

	Activity														mMyActivity;
	/**
	 * Container for every overlay view, found or created in onCreate.
	 */
	FrameLayout													mMyLayout;

	/**
	 * Builds a MyWebView for an entry, links the two both ways, attaches the view to mMyLayout
	 * through AddView and configures it. Callers run this on the UI thread and only when the entry
	 * has no view yet.
	 */
	protected void InitWebView( ViewData data )
	{
		MyWebView my_view = new MyWebView( this, this );
		my_view.myData = data;
		data.mView  = my_view;
		data.text_view = false;
		// Background of black with alpha 1 out of 255.
		my_view.setBackgroundColor( Color.argb( 1, 0x00, 0x00, 0x00 ) );

		my_view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		m_ActiveWebView = data.id;

		my_view.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view,String url)
				{
					super.onPageFinished(view, url);
					HideLoadingDialog();

					// For HTML-string loads (m_PageRead false), this is where the page becomes
					// visible. URL loads instead rely on the fade started from onSizeChanged.
					if ( m_PageRead == false ){
						view.setAlpha( 1.f ); // 読み込みが終わったら不透明に戻す
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon ) {super.onPageStarted(view, url, favicon); }
				// ロードエラー時の処理
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
				{
					super.onReceivedError(view, errorCode, description, failingUrl);
					HideLoadingDialog();
					view.setAlpha( 1.f ); // エラー時も不透明に戻す
				}
				// For http(s) links, the nested checks come down to raising m_PageRead when no
				// dialog is held, then showing the dialog. Native code sees every link first:
				// false lets the WebView load it itself, true consumes it. One fixed address
				// closes the dialog straight away.
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// httpの場合は読み込み中ダイアログを出す
					if ( ( url.startsWith("https://"))||( url.startsWith("http://")) )
					{
						if ( m_PageRead == false || m_ProgressDlg == null )
						{
							if ( m_ProgressDlg == null )
							{
								m_PageRead = true;
							}
						}
						CreateLoadingDialog();
					}
					// テキストのリンクを踏んだ時の処理
					boolean b = WebViewSelectLink( url, true );
					if ( b == false ) return super.shouldOverrideUrlLoading(view, url);
					if ( url.equals("http://support.example/contact/faq_list/1396") )
					{
						HideLoadingDialog();
					}

					return true; // 処理を終了してしまう
				}
			}
		);
		// A back press goes back in the page history while there is one and consumes the event.
		// Anything else, including back with no history, passes on.
		my_view.setOnKeyListener( new View.OnKeyListener()
			{
				// 戻るボタン
				public boolean onKey( View view, int keyCode, KeyEvent event )
				{
					WebView my_view = (WebView)view;
	
					if ( ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( keyCode == KeyEvent.KEYCODE_BACK ) && ( my_view.canGoBack() == true ) )
					{
						my_view.goBack();
					}else
					{
						return false;
					}
					return true;
				}
			}
		);
		data.AddView( this, mMyLayout );

		// Settings are applied after the view is attached: JavaScript and plugins on, zoom
		// controls off.
		WebSettings ws = my_view.getSettings();
		if ( ws != null )
		{
			ws.setJavaScriptEnabled( true );
			ws.setBuiltInZoomControls( false ); /* 画面のズームコントロールを設定 */
			ws.setPluginState( WebSettings.PluginState.ON );
		}
		
		// Hardware layer only when MainActivity.mGpuName starts with one specific GPU name. Any
		// other name, or none, gets a software layer.
		if ( MainActivity.mGpuName != null )
		{
			if ( MainActivity.mGpuName.startsWith("PowerVR SGX 540") == true )
			{
				my_view.setLayerType( View.LAYER_TYPE_HARDWARE, null );
			}else
			{
				my_view.setLayerType( View.LAYER_TYPE_SOFTWARE , null);
			}
		}else
		{
			my_view.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
		}

		my_view.setSoundEffectsEnabled( false );
	}

	// HTML文字列を読み込むWebViewを作成する
	public void CreateWebView_Data( final int id, final String url, int x, int y, int w, int h )
	{
		// Any entry with this id is marked removed first, so the lookup below normally misses and
		// a fresh ViewData is added. Here url carries the HTML text itself.
		RemoveWebView( id );

		ViewData	data = SerchViewItem( id );
		int			init_flag = 0;
		DebugLog.v( "WebView", "HitView:"+data );
		if ( ( data == null )||( data.mView == null ) )
		{
			 data = new ViewData();
			 init_flag = 1;
			 data.id = id;
			 // Viewの管理をする為リストの追加
			 mView.add( data );
		}
		data.x = x;
		data.y = y;
		data.width = w;
		data.height = h;
		m_WebViewAlphaBlock = false;
		m_WebViewCancel = false;	// ダイアログにキャンセルボタンを表示しない
		runOnUiThread( new MyWebViewRunable( this, data, init_flag, url, null )
			{
				public void run() 
				{
					if ( ( init_flag==1 )||( data.mView == null ) )
					{
						InitWebView(data);
					}

					data.mView.setAlpha( 0.f ); // ページが読み終わるまで透明に
					m_AnimaItemId = data.id; // アニメーションさせるオブジェクトを判定するためセット
					m_WebViewAnimation = false;
					// HTML strings do not fade: with m_PageRead false, onPageFinished restores
					// full alpha instead.
					m_PageRead = false;
					((WebView)data.mView).loadDataWithBaseURL( "file://"+MainActivity.LocalDocuments_Path+"/html/", url, "text/html", "UTF-8", null );
				}
			}
		);
	}
	// リソースを探す順番は,アプリ内→SDcardの順です。http(s)のURLはそのまま読み込みます
	public void CreateWebView(int id, String url, String header, int newflag)
	{
		if( ( url.startsWith("https://") )||( url.startsWith("http://") ) )
		{
			// http(s)のURLはそのまま使う
		}else
		{
			// apkの中にあるか確認
			AssetManager assetManager = this.getAssets();

			InputStream is = null;
			try{
				is = assetManager.open( "Data/"+url );
				is.close();
				url = "file:///android_asset/Data/"+url;
			}catch (IOException e) 
			{
				// アプリ内にないならSDCardに入ったデータを見に行く
				url = MainActivity.LocalData_Path + "/_Data/" + url;
			}
		}

		// An existing entry's rectangle is remembered so a rebuilt entry keeps the same place.
		// newflag 0 forces the old entry out and a new one in, and any new entry makes the UI job
		// create the view.
		ViewData	data = SerchViewItem( id );
		int			old_layout = 0;
		int			x=0,y=0,width=0,height=0;
		if ( data != null )
		{
			old_layout = 1;
			x = data.x;
			y = data.y;
			width = data.width;
			height = data.height;
		}		// 新しく作る時はデータは破棄して新しく作る
		if ( newflag == 0 )
		{
			// 既にwebが存在していたらそのクラスを破棄して新しく作り直し
			RemoveWebView( id ); data = null;
		}
		if ( data == null )
		{
			 data = new ViewData();
			 newflag = 1;
			 data.id = id;
			 // Viewの管理をする為リストの追加
			 mView.add( data );
		}
		if ( old_layout == 1 )
		{
			data.SetLayout( x, y, width, height );
		}

		// AuthがあればヘッダーにOAuth(アクセストークン)を付加
		if ( HTTPConnectActivity.Authoriz != null )
		{
			// The stored token is prepended as one key/value pair and then cleared, so only this
			// load carries it.
			header = "Authorization#,#"+HTTPConnectActivity.Authoriz+"#,#"+header;
			HTTPConnectActivity.Authoriz = null;
		}

		runOnUiThread( new MyWebViewRunable( this,  data, newflag, url, header )
			{
				public void run() 
				{
					if ( ( init_flag==1 )||( data.mView == null ) )
					{
						InitWebView( data );
					}

					// WebViewはアルファアニメーションを付加して読み込む
					WebView my_view = (WebView)data.mView;
					Map<String,String> map = new HashMap<String,String>();
					if ( ( header != null )&&( header.length() > 0 ) )
					{
						String[] str = header.split( "#,#" );
						if ( str != null )
						{
							// Pairs are read two at a time and an odd last element is dropped:
							// "A#,#1#,#B" gives {A=1}. With a token and a null header, the string
							// ends in "null", which is that dropped odd element.
							for ( int i=0; i+1<str.length;i+=2 )
							{
								map.put( str[i], str[i+1] );
								DebugLog.i( "WebHeader", str[i] );
							}
						}
					}

					m_AnimaItemId = data.id; // アニメーションさせるオブジェクトを判定するためセット
					m_WebViewAnimation = false;
					// A URL load fades in. Raising m_PageRead lets the next size change of this
					// view start the fade, and the alpha block keeps text fields from changing
					// alpha until the fade ends.
					m_PageRead = true;
					m_WebViewAlphaBlock = true;
					my_view.setAlpha( 0.f ); // ページが読み終わるまで透明に
					my_view.loadUrl( url, map );
					// 通信の読み込み中ダイアログ出す
					CreateLoadingDialog();
				}
			}
		);
	}
	/**
	 * Plays a one-second pulse. The CycleInterpolator turns progress t into sin(2πt), so alpha is
	 * 1 − sin(2πt): 0 at 250 ms and 1 again at 500 ms. The listener lifts the view's own alpha to
	 * 1 at the start, since the load left it at 0, and clears the flags at the end.
	 */
	protected void SetWebViewAlphaAnimation( WebView v )
	{
		Animation anime = new AlphaAnimation( 1.f, 0.f );
		anime.setDuration( 1000 );
		anime.setInterpolator( new CycleInterpolator( 1.f ) );
		anime.setFillEnabled( true );
		anime.setFillBefore( true );
		anime.setFillAfter( true );
		anime.setAnimationListener( new MyAnimationListener( this, v )
			{
				public void onAnimationEnd(Animation animation)
				{
					m_WebViewAnimation = false;
					m_WebViewAlphaBlock = false;
					mView.setAlpha( 1.f );
				}

				//繰り返し時
				public void onAnimationRepeat(Animation animation){}

				//アニメーション開始時
				public void onAnimationStart(Animation animation)
				{
					mView.setAlpha( 1.f );
				}
			}
		);
		v.startAnimation( anime );
		// Dropping m_PageRead stops later size changes from starting the fade again.
		m_WebViewAnimation = true;
		m_PageRead = false;
	}

	/**
	 * Places a web view at the given rectangle and loads url through the four-argument
	 * CreateWebView, where cancel decides whether the loading dialog offers a cancel button. The
	 * old entry is marked removed first, so a new entry holds the rectangle and init_flag is
	 * normally 1, which the inner call treats as create.
	 */
	public void CreateWebView(int id, final String url, int x, int y, int w, int h,String header,boolean cancel)
	{
		DebugLog.v( "SubViewActivity", "CreateWebView:" +url+";"+ x + "," + y + "," + w + "," + h  );

		RemoveWebView( id );

		ViewData	data = SerchViewItem( id );
		int			init_flag = 0;
		m_WebViewCancel = cancel;
		 if ( ( data == null )||( data.mView == null ) )
		{
			 data = new ViewData();
			 init_flag = 1;
			 data.id = id;
			 // Viewの管理をする為リストの追加
			 mView.add( data );
		}
		data.SetLayout( x, y, w, h );

		CreateWebView( id, url, header, init_flag );
	}

	/**
	 * The id is set to -1 at once on the calling thread, so SerchViewItem stops finding the entry
	 * before the posted job detaches the view, drops the entry and hides any loading dialog. Only
	 * the first entry with the id is affected.
	 */
	public void RemoveWebView( final int id )
	{
		ViewData data = SerchViewItem( id );
		if ( data != null )
		{
			data.id = -1;
			runOnUiThread( new MyRunable( this, data )
				{
					public void run() 
					{
						data.id = -1;
						data.RemoveView(mMyActivity, mMyLayout);
						mView.remove( data );
						HideLoadingDialog();	// 作成中の通信ダイアログを消す
					}
				}
			);

			// アニメ動作もリセット
			m_WebViewAnimation = false;
			m_WebViewAlphaBlock = false;
		}
	}

	int								m_AnimaItemId;

	/**
	 * Registers this instance for the static entry points and native code and requests a
	 * transparent window format. It then gets the overlay container: the layout with the fixed id
	 * if present, otherwise a new FrameLayout given that id and added filling the window.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mMyActivity = this;
		m_Instance = this;

		getWindow().setFormat(PixelFormat.TRANSPARENT);

		DebugLog.v( "SubViewActivity", "Create" );
		SetViewActivityJavaObject();

		mMyLayout = (FrameLayout)findViewById( 2131230786 );
		if ( mMyLayout == null )
		{
			DebugLog.v( "Error", "Not Find Main Layout" );
			mMyLayout = new FrameLayout( this );
			mMyLayout.setId( 2131230786 );
			addContentView( mMyLayout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
		}
	}

	/**
	 * Web views are detached from the layout before destroy() is called on them, while text fields
	 * are only dropped with the list. m_Instance is cleared only when it still points here, so a
	 * newer instance keeps its registration.
	 */
	protected void onDestroy()
	{
		super.onDestroy();

		HideLoadingDialog();
		// WebViewは外してから破棄する
		for ( int i=0; i<mView.size(); i++ )
		{
			ViewData data = (ViewData)mView.get(i);
			if ( data.mView instanceof WebView )
			{
				data.RemoveView( mMyActivity, mMyLayout );
				((WebView)data.mView).destroy();
			}
		}
		mView.clear();
		if ( m_Instance == this ) m_Instance = null;

		HideLoadingDialog();
	}

	/**
	 * Returns the first entry whose id matches, or null. Entries being removed carry id -1, so a
	 * non-negative id never finds them. The emptiness check runs before the lock is taken, and the
	 * scan holds it.
	 */
	protected ViewData SerchViewItem( int id )
	{
		if ( mView == null ) return null;
		if ( mView.size() <= 0 ) return null;

		ViewData data = null;
		boolean flag = false;
		synchronized( mView )
		{
			for ( int i=0; i<mView.size(); i++ )
			{
				data = (ViewData)mView.get(i);
				if ( ( data == null )||( data.id != id ) ) continue;
				flag = true;
				break;
			}
		}

		if ( flag == false ) return null;

		return data;
	}

	/**
	 * Creates or reuses a text field for id on the UI thread. When the entry still has a view, it
	 * is reused and only the settings are applied again. Otherwise a new view is attached and
	 * given the change watcher. A repeat of the same id is ignored until m_OldCreateTextView
	 * resets.
	 */
	public void CreateTextView( final int id, final int type, final int borderStyle, final int align, final int x, final int y, final int w, final int h, final String text, final String placeHolder, final String backImage, final int inputLimit, final boolean bEditText )
	{
		DebugLog.v( "SubViewActivity", "CreateTextView:" + id + ":text:" + text + ":type:" + type+":borderStyle:"+borderStyle+":align:"+align+":inputLimit:"+inputLimit );
		if ( m_OldCreateTextView == id )
		{
			// 同じIDで続けて呼ばれた場合は何もしない
			return;
		}
		ViewData	data = SerchViewItem( id );
		boolean			init_flag = false;
		if ( ( data == null )||( data.mView == null ) )
		{
			 data = new ViewData();
			 init_flag = true;
			 DebugLog.v( "SubViewActivity", "NewTextObject" );
			 data.id = id;
			 // Viewの管理をする為リストの追加
			 mView.add( data );
		}
		m_OldCreateTextView = id;

		data.text_view = true;
		data.SetLayout( x, y, w, h );

		runOnUiThread( new MyTextViewRunable( this, data, init_flag, type, borderStyle, align, text, placeHolder, backImage, inputLimit, bEditText )
			{
				public void run()
				{
					TextView			tv;
					InputFilter		in_filter = null;

					// bEditText picks the class for both new and reused views, and a reused view
					// is cast to that class.
					if ( ( init_flag==false )&&(view_data.mView != null ) )
					{
						if ( _bEditText == true )
						{
							tv = (MyEditText)view_data.mView;
						}else
						{
							tv = (MyTextView)view_data.mView;
						}
						tv.setId( view_data.id );
					}else
					{
						if ( _bEditText == true )
						{
							tv = new MyEditText( activity,mMyActivity );
							((MyEditText) tv).myData = view_data;
						}else
						{
							tv = new MyTextView( activity,mMyActivity );
							((MyTextView) tv).myData = view_data;
						}
						tv.setId( view_data.id );
						view_data.mView  = tv;
						view_data.AddView( mMyActivity, mMyLayout );
						init_flag = true;
					}

					// type 0 is text and 1 is visible password. 2 is the number keyboard with the
					// sign filter, 3 is URI with the URL filter and 4 is email with the mail
					// filter. 5 and 6 are phone, and other values keep the current input type.
					switch( type )
					{
					case 0:
						tv.setInputType( InputType.TYPE_CLASS_TEXT );
						break;
					case 1:
						tv.setInputType( InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
						break;
					case 2:
						// 数字入力、記号のみ許可
						tv.setInputType( InputType.TYPE_CLASS_NUMBER );
						in_filter = new MySignFilter( activity );
						break;
					case 3:
						// URLと同様の文字列のみ
						tv.setInputType( InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI );
						in_filter = new MyURLFilter( activity );
						break;
					case 4:
						// メールと同様の文字列のみ
						tv.setInputType( InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
						in_filter = new MyMaileFilter( activity );
						break;
					case 5:
						tv.setInputType( InputType.TYPE_CLASS_PHONE );
						break;
					case 6:
						tv.setInputType( InputType.TYPE_CLASS_PHONE );
						break;
					}

					// In cases 0 and 3, the color call replaces the plain drawable set just before
					// it, leaving a white or a transparent background. Cases 1 and 2 keep the
					// frame drawable, and other values leave the background as it was.
					switch( borderStyle )
					{
					case 0:
						tv.setBackgroundResource( R.drawable.textfield_plain );
						tv.setBackgroundColor( Color.WHITE );
						break;
					case 1:
						tv.setBackgroundResource( R.drawable.textfield_frame );
						break;
					case 2:
						tv.setBackgroundResource( R.drawable.textfield_frame );
						break;
					case 3:
						tv.setBackgroundResource( R.drawable.textfield_plain );
						tv.setBackgroundColor( Color.TRANSPARENT );
						break;
					}

					// Text size follows the field height: a 50-pixel field gets 30-pixel text.
					tv.setTextSize( TypedValue.COMPLEX_UNIT_PX , ( view_data.height*0.6f ) );
					tv.setText( text );
					tv.setTextColor( Color.BLACK );
					tv.setHint( placeHolder );
					// The initial text also becomes the fallback for GetTextViewString.
					m_EditString = text;

					switch( align )
					{
					case 0:
						tv.setGravity( Gravity.CENTER );
						break;
					case 1:
						tv.setGravity( Gravity.LEFT );
						break;
					case 2:
						tv.setGravity( Gravity.RIGHT );
						break;
					}

					// 入力文字数制限をつける
					InputFilter.LengthFilter   in_lenfilter = null;
					if ( inputLimit > 0 )
					{
						in_lenfilter = new InputFilter.LengthFilter( inputLimit );
					}
					int cnt = 0;
					if ( in_filter != null ) cnt++;
					if ( in_lenfilter != null ) cnt++;

					if ( cnt != 0 )
					{
						InputFilter inFilter[] = new InputFilter[cnt];

						cnt = 0;
						if ( in_filter != null ) inFilter[cnt++] = in_filter;
						if ( in_lenfilter != null ) inFilter[cnt++] = in_lenfilter;

						tv.setFilters(inFilter);
					}

					tv.setOnEditorActionListener( new TextView.OnEditorActionListener()
						{
							public boolean onEditorAction( TextView view, int actionId, KeyEvent event )
							{
								// Only Enter key events are handled, and editor actions without an
								// event return false. Both press and release are consumed, but the
								// work happens on release.
								if ((event != null) && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
								{
									// Enterキーを離した時に実行
									if ( event.getAction() == KeyEvent.ACTION_UP ) 
									{
										// キーボードを隠す
										InputMethodManager	inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
										inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );

										//編集されたテキストを取得
										SpannableStringBuilder editable = (SpannableStringBuilder) view.getText();
										String Text = editable.toString();
										DebugLog.v( "Text", Text );

										// @が入っていないかチェック
										if ( Text.indexOf("@") >= 0 )
										{
											AlertDialog.Builder	builder = new AlertDialog.Builder(mMyActivity);
											builder.setMessage("@は入力できません" ); 
											builder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int which) 
													{
														// OK ボタンが押された時の処理
														dialog.dismiss();
													}
												}
											);

											builder.setCancelable(true);
											AlertDialog alert = builder.create();
											alert.show();
											// A rejected entry empties the field, and nothing is
											// reported to native code.
											view.setText( "" );
										}else
										{
											// @が入っていなければ文字列を保存
											m_EditString = Text;
											TextViewEdit( view.getId(), Text, true ); 
										}
									}
									return true;
								}
								return false;
							}
						}
					);

					// 入力のたびに文字列を通知する(使い回すViewには登録済み)
					if ( init_flag == true ) tv.addTextChangedListener( new MyTextWatcher( activity,tv ) );

					// フォーカスが外れたらキーボードを消す
					tv.setOnFocusChangeListener( new View.OnFocusChangeListener()
						{
							public void onFocusChange(View v, boolean hasFocus)
							{
								if ( hasFocus == false )
								{
									InputMethodManager	inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									inputMethodManager.hideSoftInputFromWindow( v.getWindowToken(), 0 );
								}
								// Any focus change, gained or lost, lets CreateTextView accept the
								// same id again.
								m_OldCreateTextView = -1;
							}
						}
					);
				}
			}
		);
	}
	/**
	 * Unlike RemoveWebView, the id is cleared only inside the posted job, so the entry stays
	 * findable until the UI thread runs it. A second call before then posts a second job, which
	 * the null-view check turns into a no-op.
	 */
	public void RemoveTextView( final int id )
	{
		ViewData data = SerchViewItem( id );
		if ( data != null )
		{
			m_OldCreateTextView = -1;
			runOnUiThread( new MyRunable( this, data )
				{
					public void run() 
					{
						data.id = -1;
						View tv = data.mView;
						if ( tv == null ) return; // 既に削除済み
						tv.setVisibility( View.INVISIBLE );
						tv.setId( -1 );

						InputMethodManager	inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow( tv.getWindowToken(), 0 );

						data.RemoveView(mMyActivity, mMyLayout);
						data.mView = null;

						mView.remove( data );
					}
				}
			);
		}
	}

	/**
	 * Works in two phases: under the lock every text entry is marked with id -1, then the UI job
	 * removes the marked ones. The i-- stops the scan from skipping: in [T1, W, T2], removing T1
	 * at index 0 shifts W to 0, and i-- makes the next pass look at index 0 again.
	 */
	public void RemoveTextView()
	{
		synchronized( mView )
		{
			for ( int i=0; i<mView.size(); i++ )
			{
				ViewData data = (ViewData)mView.get(i);
				if ( data.text_view == true )
				{
					// 削除対象としてマークする
					data.id = -1;
				}
			}
		}

		m_OldCreateTextView = -1;
		runOnUiThread( new Runnable()
			{
				public void run() 
				{
					for ( int i=0; i<mView.size(); i++ )
					{
						ViewData data = (ViewData)mView.get(i);
						if ( ( data.text_view == true )&&( data.id == -1 ) )
						{
							View tv = data.mView;
							tv.setVisibility( View.INVISIBLE );
							tv.setId( -1 );

							InputMethodManager	inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow( tv.getWindowToken(), 0 );
							data.RemoveView(mMyActivity, mMyLayout);
							data.mView = null;

							mView.remove( data );
							i--; // リストから削除するので見てるViewを１個ずらす
						}
					}
				}
			}
		);
	}


	/**
	 * Web views always take the alpha, and text fields take it only when no URL fade is blocking
	 * them. The checks run on the UI thread, where the view may already be gone.
	 */
	public void SetViewAlpha( int id, float alpha )
	{
		ViewData	data = SerchViewItem( id );
		if ( data != null )
		{
			runOnUiThread( new MyAlphaRunable( this, data, alpha )
				{
					public void run() 
					{
						// テキスト系はアルファブロック中はアルファを変更しない
						if ( ( data.mView != null )&&( ( !data.text_view )||( m_WebViewAlphaBlock != true ) ) )
						{
							data.mView.setAlpha( alpha );
						}
					}
				}
			);
		}
	}

	/**
	 * Changes only the stored entry through SetLayout and does nothing for an unknown id.
	 */
	public void MoveWebView( int id, int x, int y, int w, int h )
	{
		ViewData	data = SerchViewItem( id );
		if ( data != null )
		{
			data.SetLayout( x, y, w, h );
		}
	}
	/**
	 * Looks up the container by the same fixed id as onCreate. A non-negative id toggles the child
	 * view carrying that view id, and a negative id shows or hides the whole container. Hiding
	 * uses INVISIBLE, so views keep their space.
	 */
	public void SetVisible( int id, boolean flag )
	{
		FrameLayout layout = (FrameLayout) findViewById( 2131230786 );
		if ( layout != null )
		{
			if ( id >= 0 )
			{
				View  v= layout.findViewById( id );
				if ( v != null )
				{
					if ( flag == true )
					{
						v.setVisibility( View.VISIBLE );
					}
					else
					{
						v.setVisibility( View.INVISIBLE );
					}
				}
			}else
			{
				if ( flag == true )
				{
					layout.setVisibility( View.VISIBLE );
				}
				else
				{
					layout.setVisibility( View.INVISIBLE );
				}
			}
		}
	}

	private native void setTouch( int x, int y, int state );
	/**
	 * onCreate calls SetViewActivityJavaObject before it resolves the layout.
	 */
	private native void SetViewActivityJavaObject( );
	private native void LobiReturn( );
}
