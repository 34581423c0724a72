/*
 * Sends an HTTP GET request from an AsyncTask background thread and leaves the result in the
 * fields shared with HttpTaskBase. The URL is validated first, and the "#,#" header list is
 * applied to the request. The optional scheme is registered for https targets, and the single
 * timeout is applied to both connect and read. The request is then executed with the response
 * handler created in onPreExecute. Error text and type set here or in that handler are later
 * bundled by onPostExecute and sent to the UI handler.
 */
package com.norvitra.talesoflink.network;

import android.os.Handler;

import com.norvitra.talesoflink.DebugLog;
import com.norvitra.talesoflink.network.HTTPConnectActivity.Network_ErrorType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpGetTask extends HttpTaskBase {

	public HttpGetTask(HTTPConnectActivity activity, String url, Handler hdl, int timeout_msec, int sendID, String requestHeader, Scheme MyScheme) {
		super(activity, url, null, hdl, timeout_msec, sendID, requestHeader, MyScheme);
		LogType = "gettest";

		parent_activity			= activity;
		send_url				= url;
		ui_handler				= hdl;
		this.timeout_msec		= timeout_msec;							// タイムアウト処理
		err_type				= Network_ErrorType.Succeed;			// 通信成功にセットしておく

		this.sendID				= sendID;
		this.requestHeader		= requestHeader; 						// リクエストヘッダー
		this.m_MyScheme			= MyScheme;
	}

	@Override
	protected Void doInBackground(Void... p) {
		URI myURI = null;
		try {
			myURI = new URI(send_url);
			DebugLog.d(LogType, "URLはOK");
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
			http_err_msg = "不正なURL";
			err_type = Network_ErrorType.Failed;
			// A malformed URL ends the task with Failed and no request; status_coad remains 0.
			return null;
		}

		// CONNECT : HttpGet
		HttpGet httpObj = new HttpGet(myURI);
		// The client is created before the headers are parsed, but it is not used until the scheme
		// and timeouts are set below.
		DefaultHttpClient client = new DefaultHttpClient();

		// RequestHeader
		if (requestHeader != null && requestHeader.length() > 0) {
			// For example, "Authorization#,#abc#,#Accept#,#json" splits into four parts: i=0 and
			// i=2 set two headers, and the loop stops at i=4.
			String stArray[] = requestHeader.split("#,#");
			if (stArray != null) {
				for (int i = 0; i + 1 < stArray.length; i += 2) {
					DebugLog.d(LogType, "RequestHeader:" + stArray[i] + ":" + stArray[i + 1]);
					httpObj.setHeader(stArray[i], stArray[i + 1]);
				}
			}
		}

		if (m_MyScheme != null && send_url.startsWith("https://")) {
			client.getConnectionManager().getSchemeRegistry().register(m_MyScheme);
		}

		// タイムアウトを設定する。
		DebugLog.d(LogType, "Timeout:" + timeout_msec + "ms");
		HttpParams hparams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(hparams, timeout_msec);
		// A value of 0 gives HttpClient's infinite timeout for both settings.
		HttpConnectionParams.setSoTimeout(hparams, timeout_msec);

		try {
			// カスタムレスポンスハンドラーを作ってから実行
			client.execute(httpObj, response_handler);
		} catch (org.apache.http.client.ClientProtocolException cpe) {
			cpe.printStackTrace();
			http_err_msg = "プロトコルのエラー";
			// Any ClientProtocolException is labelled TimeOut, like the I/O case below.
			err_type = Network_ErrorType.TimeOut;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			http_err_msg = "IOエラー";
			err_type = Network_ErrorType.TimeOut;
		}

		// Shutdown runs on every path that reaches a request, including the error paths.
		client.getConnectionManager().shutdown();
		return null;
	}
}
