/*
 * Sends an HTTP DELETE request on a background thread and stores the outcome in fields inherited
 * from HttpTaskBase. doInBackground first parses the URL and then copies the "#,#"-separated
 * header pairs onto the request. It registers the custom scheme for https URLs, sets the timeouts
 * and runs the request through the response handler that onPreExecute built. Failures are recorded
 * as an error message plus an error type, which the base class's onPostExecute forwards to the UI
 * handler.
 */
package com.norvitra.talesoflink.network;

import android.os.Handler;

import com.norvitra.talesoflink.DebugLog;
import com.norvitra.talesoflink.network.HTTPConnectActivity.Network_ErrorType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpDeleteTask extends HttpTaskBase {

	public HttpDeleteTask(HTTPConnectActivity activity, String url, Handler hdl, int timeout_msec, int sendID, String requestHeader, Scheme MyScheme) {
		// DELETE carries no body, so null is passed and send_param stays null.
		super(activity, url, null, hdl, timeout_msec, sendID, requestHeader, MyScheme);
		LogType = "deletetest";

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
			// Returning here skips the network call; status_coad stays 0 and onPostExecute reports
			// failure with this message.
			return null;
		}

		// CONNECT : HttpDelete
		HttpDelete httpObj = new HttpDelete(myURI);

		// RequestHeader
		if (requestHeader != null && requestHeader.length() > 0) {
			// Names and values alternate, so "Accept#,#text/plain#,#X-Id#,#7" gives two headers;
			// with an odd count the last element has no partner, and the i + 1 bound drops it.
			String stArray[] = requestHeader.split("#,#");
			if (stArray != null) {
				for (int i = 0; i + 1 < stArray.length; i += 2) {
					DebugLog.d(LogType, "RequestHeader:" + stArray[i] + ":" + stArray[i + 1]);
					httpObj.setHeader(stArray[i], stArray[i + 1]);
				}
			}
		}
		DefaultHttpClient client = new DefaultHttpClient();
		if (m_MyScheme != null && send_url.startsWith("https://")) {
			client.getConnectionManager().getSchemeRegistry().register(m_MyScheme);
		}
		// タイムアウトを設定する。
		HttpParams hparams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(hparams, timeout_msec);
		// The same value limits both connection setup and each wait for response data.
		HttpConnectionParams.setSoTimeout(hparams, timeout_msec);

		DebugLog.d(LogType, "Delete開始");
		try {
			// カスタムレスポンスハンドラーを作ってから実行
			client.execute(httpObj, response_handler);
		} catch (org.apache.http.client.ClientProtocolException cpe) {
			cpe.printStackTrace();
			http_err_msg = "プロトコルのエラー";
			// Protocol and I/O failures both get the TimeOut type, so a receiver can tell them
			// apart only by the message text.
			err_type = Network_ErrorType.TimeOut;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			http_err_msg = "IOエラー";
			err_type = Network_ErrorType.TimeOut;
		}

		// Runs after success and after either caught error, releasing the client's connections.
		client.getConnectionManager().shutdown();
		return null;
	}
}
