/*
 * Sends an HTTP PUT with a byte body to a URL in the background, with optional custom headers and,
 * for https URLs, an extra scheme registered on the client. The constructor stores the settings,
 * and doInBackground parses the URL, builds the request, applies headers and body, sets both
 * timeouts and runs it through the inherited response_handler. Failures are reported only through
 * http_err_msg and err_type, not by throwing. After a URL parse failure no client is created;
 * otherwise the connection manager is shut down after execute, including when it threw one of the
 * caught exceptions.
 */
package com.norvitra.talesoflink.network;

import android.os.Handler;

import com.norvitra.talesoflink.DebugLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

//HTTP Putタスク
public class HttpPutTask extends HttpTaskBase {
	
	public HttpPutTask(
			HTTPConnectActivity parent_activity, String send_url,
			byte[] send_param, Handler ui_handler, int timeout_msec , int sendID ,String requestHeader  ,Scheme myScheme) {
		super(parent_activity, send_url, send_param, ui_handler, timeout_msec , sendID ,requestHeader,myScheme);
		
		//DebugLog出力用のログタイプを設定
		LogType = "puttest";

		this.parent_activity = parent_activity;		//親Activity
		this.send_url = send_url;					//送信URL
		this.ui_handler = ui_handler;				//UI用ハンドラ
		this.send_param = send_param;				//送信パラメータ
		this.timeout_msec = timeout_msec;			//タイムアウト時間（msec）
		err_type = HTTPConnectActivity.Network_ErrorType.Succeed;	//エラーなしで初期化
		this.sendID = sendID;
		this.requestHeader = requestHeader;
		this.m_MyScheme = myScheme;
	}

	//------------------------------------------------------------
	//サーバへHTTPコネクション接続（スレッド起動）
	//------------------------------------------------------------
	@Override
	protected Void doInBackground(Void... unused) 
	{

		//IP（URL）で初期化（失敗する事があるのでtry-catchしとく）
		URI url_base;
		try
		{
			// A malformed URL ends the task here with Failed, before any client exists, so there
			// is nothing to shut down.
			url_base = new URI(send_url);
			DebugLog.d(LogType, "URLはOK");
		}
		catch ( URISyntaxException e)
		{
			e.printStackTrace();
			http_err_msg = "不正なURL";			//エラーメッセージを設定
			err_type = HTTPConnectActivity.Network_ErrorType.Failed;
			return null;
		}
		
		  // HTTP PUTリクエスト生成
		 HttpPut putTemp = new HttpPut(url_base);
	     
        //パラメータを使ってリクエストヘッダーを設定する
        if(requestHeader != null && requestHeader.length() > 0)
        {
        	
        	// Names and values alternate, separated by "#,#", e.g.
        	// "Content-Type#,#text/plain#,#X-Id#,#7" gives two headers; an odd trailing element
        	// has no value and is dropped by the i + 1 bound.
        	String headerParams[] = requestHeader.split("#,#");
        	if(headerParams != null)
        	{
        		//2つ一組で使う「名前：値」パラメータ
        		for( int i = 0 ; i +1 < headerParams.length ; i+=2)
        		{
        			DebugLog.d(LogType,"RequestHeader:" + headerParams[i] +":"+headerParams[i+1]);
        			putTemp.setHeader(headerParams[i], headerParams[i+1]);
        		}
        	}
        }


        //送信パラメータがある時はエンティティをセットする
		if ((send_param != null) && (send_param.length > 0))
			putTemp.setEntity(new ByteArrayEntity(send_param));


		//HTTPコネクション生成
		DefaultHttpClient httpclient = new DefaultHttpClient();
        if(m_MyScheme != null && send_url.startsWith("https://"))
        {
        	 //自分宣言のSchemeを登録
        	httpclient.getConnectionManager().getSchemeRegistry().register(m_MyScheme);
        }

		// The one timeout_msec value is used for both the connect timeout and the read timeout.
		HttpParams httpParameters = httpclient.getParams();
		// サーバとの接続のタイムアウトの時間（msec）を設定
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout_msec);
		// データの受信タイムアウトの時間（msec）を設定
		HttpConnectionParams.setSoTimeout(httpParameters, timeout_msec);

		DebugLog.d(LogType, "put開始");
		
		//サーバへリクエスト送信
        try {
			// The inherited response_handler receives the response; exceptions from execute become
			// an error message and type instead of propagating.
			httpclient.execute(putTemp, response_handler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			http_err_msg = "プロトコルのエラー";			//エラーメッセージを設定
			err_type = HTTPConnectActivity.Network_ErrorType.TimeOut;
		} catch (IOException e) {
			e.printStackTrace();
			http_err_msg = "IOエラー";			//エラーメッセージを設定
			err_type = HTTPConnectActivity.Network_ErrorType.TimeOut;
		}

		//----------------------------------
		//コネクション閉じる
		//----------------------------------
		 httpclient.getConnectionManager().shutdown();

		// Results travel through the inherited fields and the handler, so the return value carries
		// nothing.
		return null;
	}


}
